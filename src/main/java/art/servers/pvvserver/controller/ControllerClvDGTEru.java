/*
 * Keeps one PVV sign's model in step with an ERU interop service and turns operator commands into
 * ERU set requests. The thread loop in run calls update once per polling period. Each poll fills a
 * copy of the device from the ERU reads for alarms, calculated brightness, configuration and
 * status, checks any linked Asf, then stores the copy as online, or as offline if the alarm read
 * reports offline or a read fails. sendCommands applies its actions to one copy and stores it at
 * the end. updateExternal copies over only the priority and the order timestamp. Because the three
 * paths share one write lock and always store a full copy, no store can mix fields from two of
 * them.
 */
package art.servers.pvvserver.controller;

import art.library.interop.InteropParameter;
import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.DeviceActionResult;
import art.library.model.devices.vms.asf.Asf;
import art.library.model.devices.vms.pvv.Pvv;
import art.library.model.devices.vms.pvv.PvvCommands;
import art.library.model.devices.vms.pvv.PvvStatus;
import art.library.model.devices.vms.pvv.commands.PvvCommandsConfiguration;
import art.library.model.devices.vms.pvv.commands.PvvCommandsMessage;
import art.library.model.devices.vms.pvv.commands.PvvCommandsMessageBlinkings;
import art.library.model.devices.vms.pvv.commands.PvvCommandsMessageVisibilities;
import art.library.model.devices.vms.pvv.information.PvvInformationConfigurationAddressSpeed;
import art.library.utils.common.NumberUtils;
import art.library.utils.synchro.Mutex;
import art.servers.PvvServer;
import art.servers.ServerException;
import art.servers.Shared;
import art.servers.pvvserver.protocols.dgt.PvvDgtConstants;
import art.servers.pvvserver.protocols.dgt.PvvDgtProtocolAnalyser;
import art.servers.pvvserver.protocols.dgt.PvvDgtProtocolConstructor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Polls one PVV through an ERU interop service and sends its orders there. Each poll works on a
 * serialized clone and writes it back through Shared.model.updateDevice. The write mutex orders
 * polling, external updates and sendCommands.
 */
public class ControllerClvDGTEru extends ControllerPvv {

  /**
   * Thread name and trace prefix: the localized label plus the device's text form, set once in the
   * constructor.
   */
  private String          name                  = null;

  /**
   * Stays true until a poll reaches online and updateMpp returns without throwing. Only update
   * reads it or clears it.
   */
  private boolean         primeraVezCfg = true;

  /**
   * Makes the first online or offline result print its message whatever the stored alarm says.
   * Whichever of online or offline runs first clears it.
   */
  private boolean         firstTime             = true;

  /**
   * Write lock held around each clone-and-store in update, updateExternal and sendCommands. Each
   * lockWrite is paired with a releaseWrite in a finally block.
   */
  private Mutex           mutex                 = new Mutex();

  /**
   * Keeps the PVV as both the superclass device and this controller's device. It also gives the
   * device an empty PvvStatus when it has none, because later code reads fields such as priority
   * straight from getDeviceStatus().
   */
  public ControllerClvDGTEru(Pvv pvv) {
    super(pvv);

    device = pvv;

    name = Shared.getMessage("Controller pvv dgt eru") + " " + pvv;
    setName(name);

    if (device.getDeviceStatus() == null) {
      device.status = new PvvStatus();
    }
  }

  /**
   * Loops until the thread is interrupted, exit is set, or the device no longer exists in the
   * model. Each pass runs at most one poll and then sleeps out what is left of the polling period.
   */
  public void run() {
    Shared.traceInformation(name, "Starting");
    long startTimestamp;
    long timetowait;
    while (!isInterrupted() && !exit) {
      startTimestamp = System.currentTimeMillis();
      try {
        // While the server is disabled the loop skips polling but still sleeps and still checks
        // that the device exists.
        if (Shared.isServerEnabled()) {
          update();
        }
      } catch (Exception e) {
      }

      // Espera hasta que pasa el periodo
      timetowait = ((device.getDeviceInformation().polling * 1000) - (System.currentTimeMillis() - startTimestamp));
      // Example with polling = 5 s: if update took 1200 ms, the sleep is 5000 - 1200 = 3800 ms. If
      // the clock stepped back so the elapsed time is -300 ms, 5300 is capped to 5000, so a pause
      // never exceeds one period.
      timetowait = Math.min(timetowait, (device.getDeviceInformation().polling * 1000));
      if (timetowait > 0) {
        try {
          sleep(timetowait);
        } catch (Exception e) {
        }
      } else {
        try {
          // When a poll ran past the period, a short 50 ms pause stops the loop from spinning
          // without any break.
          sleep(50);
        } catch (Exception e) {
        }
      }
      // Sale si no existe el dispositivo
      if (!Shared.model.existsDevice(device.getIdentifier())) {
        // This check runs after the sleep, so a device removed from the model stops its controller
        // within about one period.
        exit = true;
      }
    }
    Shared.traceInformation(name, "Finishing");
  }

  /**
   * Takes from newDevice only the priority and timestampOrder; every other field comes from this
   * controller's own device. If the identifiers do not match, the ServerException is caught and
   * dropped, the model is left unchanged and the lock is still released.
   */
  public void updateExternal(Pvv newDevice) {
    try {
      mutex.lockWrite();

      if (!newDevice.getIdentifier().equals(device.getIdentifier())) {
        throw new ServerException("Incorrect device " + newDevice.getIdentifier() + ", expected "
            + device.getIdentifier());
      }

      // The change is made on a copy so that updateDevice receives both the old and the new state
      // of the device.
      Pvv clone = (Pvv) Serialization.clone(device);

      clone.getDeviceStatus().priority = newDevice.getDeviceStatus().priority;
      clone.getDeviceStatus().timestampOrder = newDevice.getDeviceStatus().timestampOrder;

      Shared.model.updateDevice(device, clone);

    } catch (Exception ex) {
    } finally {
      mutex.releaseWrite();
    }
  }

  /**
   * The reads run in a fixed order. Alarms come first so an offline result can skip the rest.
   * readCalculatedBrightness and checkAsf catch their own exceptions, so a failure in them does
   * not make the sign offline. Failures in readAlarms, readConfiguration and readStatus reach the
   * outer catch.
   */
  private void update() throws Exception {

    mutex.lockWrite();
    // Trabaja siempre con una copia del dispositivo
    Pvv deviceclone = (Pvv) Serialization.clone(device);

    try {

      // Lectura de alarmas
      readAlarms(deviceclone);
      // A positive offline alarm on the clone after the alarm read skips the remaining reads. The
      // return still runs the finally block, which releases the lock.
      if (deviceclone.getAlarm("alarm_offline") > 0) {
        offline(deviceclone);
        return;
      }

      // Lectura del estado de brillo calculado
      readCalculatedBrightness(deviceclone);

      // Lectura de configuracion
      readConfiguration(deviceclone);

      // Lectura del estado
      readStatus(deviceclone);

      // Comprobacion del Asf asociado
      checkAsf(deviceclone);

      // El dispositivo esta online
      online(deviceclone);
      // The fixed MPP configuration is sent after the first poll that reaches online. The flag is
      // cleared only once the send worked, so a failed send is repeated on the next poll.
      try {
        // Envio de la configuracion fija la primera vez
        if (primeraVezCfg) {
          updateMpp();
        }
        primeraVezCfg = false;
      } catch (Exception ex) {
      }
    } catch (Exception ex) {
      // The clone is stored as offline with whatever the reads had filled in before the failure.
      // If offline itself throws, the exception leaves update and run drops it.
      offline(deviceclone);
    } finally {
      mutex.releaseWrite();
    }
  }

  /**
   * Prints the offline message only on a change from online, judged by the stored device and not
   * the clone, or on the very first result. The alarm is stamped with the current time on every
   * failed poll, so it holds the time of the latest failure.
   */
  private void offline(Pvv deviceclone) throws Exception {
    // Actualiza el dispositivo
    if (device.alarms.alarm_offline <= 0 || firstTime) {
      firstTime = false;
      String message = Shared.getMessage("Pvv offline");
      Shared.println(name, message);
    }
    // Stores a time value rather than a flag. getAlarm("alarm_offline") > 0 in update and the <= 0
    // check here both rely on that positive value.
    deviceclone.setAlarm("alarm_offline", System.currentTimeMillis());
    Shared.model.updateDevice(device, deviceclone);
  }

  /**
   * Mirrors offline: the message is printed only when the stored device was offline or on the
   * first result. It compares against the stored device because the reads may already have changed
   * the clone's alarms.
   */
  private void online(Pvv deviceclone) throws Exception {
    // Actualiza el dispositivo
    if (device.alarms.alarm_offline > 0 || firstTime) {
      firstTime = false;
      String message = Shared.getMessage("Pvv online");
      Shared.println(name, message);
    }
    // Both the offline and the invalid alarm are cleared on every successful poll.
    deviceclone.setAlarm("alarm_offline", false);
    deviceclone.setAlarm("alarm_invalid", false);
    Shared.model.updateDevice(device, deviceclone);
  }

  /**
   * Replies share one layout. Element 0 is a result code, element 1 echoes the PVV number, and the
   * rest is the payload. A reply for another PVV number leaves the clone unchanged and returns
   * normally. A reply with fewer than two elements, or with elements that are not Integer, throws,
   * and update then marks the sign offline.
   */
  private void readAlarms(Pvv deviceclone) throws Exception {
    try {

      InteropParameters parameters = new InteropParameters();
      parameters.addParameter(new InteropParameter("operation", "getVmsEya"));
      parameters.addParameter(new InteropParameter("language", "en-GB"));
      parameters.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));
      parameters.addParameter(new InteropParameter("vms", deviceclone.getDeviceInformation().connectionEru.pvvNumber
          + ""));

      // Peticion de datos a la eru
      InteropResponse response = (InteropResponse) Serialization.invoke("get", parameters,
          deviceclone.getDeviceInformation().connectionEru.address, deviceclone.getDeviceInformation().connectionEru.port,
          deviceclone.getDeviceInformation().connectionEru.timeout);

      // The copy as Object[] lets each element be unboxed with an int cast.
      Object[] ls = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);
      List<Integer> lbytes = new ArrayList<Integer>();
      for (Object l : ls) {
        lbytes.add((int) l);
      }

      int comResult = lbytes.get(0);
      int pvvNumber = lbytes.get(1);

      // Comprueba que la informacion es del panel que se solicito
      if (pvvNumber == deviceclone.getDeviceInformation().connectionEru.pvvNumber) {

        // Informacion de respuesta
        int[] information = new int[lbytes.size() - 2];
        // Example: reply [0, 3, a, b, c] with pvvNumber 3 gives information = [a, b, c], of length
        // size - 2 = 3.
        for (int i = 2; i < lbytes.size(); i++) {
          information[i - 2] = lbytes.get(i);
        }

        PvvDgtProtocolAnalyser.analyseResponseEyA(deviceclone, information);
      }
    } catch (Exception ex) {
      throw ex;
    }
  }

  /**
   * Any failure here is caught and dropped, so the clone keeps the calculatedBrightnessLevel it
   * had from the stored device and the poll goes on.
   */
  private void readCalculatedBrightness(Pvv deviceclone) throws Exception {
    try {

      InteropParameters parameters = new InteropParameters();
      parameters.addParameter(new InteropParameter("operation", "getPvvCalculatedBrightness"));
      parameters.addParameter(new InteropParameter("language", "en-GB"));
      parameters.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));
      parameters.addParameter(new InteropParameter("pvv", deviceclone.getDeviceInformation().connectionEru.pvvNumber + ""));

      // Peticion de datos a la eru
      InteropResponse response = (InteropResponse) Serialization.invoke("get", parameters,
          deviceclone.getDeviceInformation().connectionEru.address, deviceclone.getDeviceInformation().connectionEru.port,
          deviceclone.getDeviceInformation().connectionEru.timeout);

      Object[] ls = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);
      List<Integer> lbytes = new ArrayList<Integer>();
      for (Object l : ls) {
        lbytes.add((int) l);
      }

      int comResult = lbytes.get(0);
      int pvvNumber = lbytes.get(1);

      // Comprueba que la informacion es del panel que se solicito
      if (pvvNumber == deviceclone.getDeviceInformation().connectionEru.pvvNumber) {

        // Informacion del nivel de brillo (0x30... + brillo)
        int brightness = lbytes.get(2);
        // Example: a raw value of 53 becomes 5, while a raw 5 is kept as 5. The client level is
        // then derived from this value, 100 and the device's maximumBrightnessLevel.
        if(brightness>=48){
        	brightness -= 48;
        }

        // The result is stored on the clone, which online() copies into the device.
        deviceclone.getDeviceStatus().calculatedBrightnessLevel = PvvDgtProtocolConstructor.getBrightnessClientLevel(brightness, 100, device.getDeviceInformation().maximumBrightnessLevel);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Uses the same request and reply layout as readAlarms, with a configuration read. Unlike the
   * brightness read, its failures propagate and make the poll offline.
   */
  private void readConfiguration(Pvv deviceclone) throws Exception {
    try {

      InteropParameters parameters = new InteropParameters();
      parameters.addParameter(new InteropParameter("operation", "getVmsPp"));
      parameters.addParameter(new InteropParameter("language", "en-GB"));
      parameters.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));
      parameters.addParameter(new InteropParameter("vms", deviceclone.getDeviceInformation().connectionEru.pvvNumber
          + ""));

      // Peticion de datos a la eru
      InteropResponse response = (InteropResponse) Serialization.invoke("get", parameters,
          deviceclone.getDeviceInformation().connectionEru.address, deviceclone.getDeviceInformation().connectionEru.port,
          deviceclone.getDeviceInformation().connectionEru.timeout);

      Object[] ls = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);
      List<Integer> lbytes = new ArrayList<Integer>();
      for (Object l : ls) {
        lbytes.add((int) l);
      }

      // Here element 0 is not read at all; only the echoed PVV number decides whether the payload
      // is used.
      int pvvNumber = lbytes.get(1);

      // Comprueba que la informacion es del panel que se solicito
      if (pvvNumber == deviceclone.getDeviceInformation().connectionEru.pvvNumber) {

        // Informacion de respuesta
        int[] information = new int[lbytes.size() - 2];
        for (int i = 2; i < lbytes.size(); i++) {
          information[i - 2] = lbytes.get(i);
        }

        PvvDgtProtocolAnalyser.analyseResponsePPDgtEru(deviceclone, information);
      }
    } catch (Exception ex) {
      throw ex;
    }
  }

  /**
   * The status payload goes to the analyser together with both the stored device and the clone, so
   * the analyser can compare the previous state while filling in the new one.
   */
  private void readStatus(Pvv deviceclone) throws Exception {
    try {

      InteropParameters parameters = new InteropParameters();
      parameters.addParameter(new InteropParameter("operation", "getVmsEp"));
      parameters.addParameter(new InteropParameter("language", "en-GB"));
      parameters.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));
      parameters.addParameter(new InteropParameter("vms", deviceclone.getDeviceInformation().connectionEru.pvvNumber
          + ""));

      // Peticion de datos a la eru
      InteropResponse response = (InteropResponse) Serialization.invoke("get", parameters,
          deviceclone.getDeviceInformation().connectionEru.address, deviceclone.getDeviceInformation().connectionEru.port,
          deviceclone.getDeviceInformation().connectionEru.timeout);

      Object[] ls = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);
      List<Integer> lbytes = new ArrayList<Integer>();
      for (Object l : ls) {
        lbytes.add((int) l);
      }

      int pvvNumber = lbytes.get(1);

      // Comprueba que la informacion es del panel que se solicito
      if (pvvNumber == deviceclone.getDeviceInformation().connectionEru.pvvNumber) {

        // Informacion de respuesta
        int[] information = new int[lbytes.size() - 2];
        for (int i = 2; i < lbytes.size(); i++) {
          information[i - 2] = lbytes.get(i);
        }

        PvvDgtProtocolAnalyser.analyseResponseEP(device, deviceclone, information);
      }
    } catch (Exception e) {
      // The stack trace is printed only for the device whose identifier matches
      // PvvServer.devicelog, compared without case. The exception is rethrown in every case.
      if (device.getIdentifier().equalsIgnoreCase(PvvServer.devicelog)) {
        e.printStackTrace();
      }
      throw e;
    }
  }

  /**
   * When the linked Asf is valid and in state 2, every poll sends a turn-off to the sign through
   * mep. That records an action under the localized "system" user for as long as the condition
   * holds. Errors are printed and dropped, so the Asf check never decides online or offline.
   */
  private void checkAsf(Pvv deviceclone) throws Exception {
    try {
      // Si existe referencia al Asf
      if (deviceclone.getDeviceInformation().asf != null) {
        // Valores del Asf al que esta asociado
        Asf asfElem = (Asf) Shared.model.getDeviceExternal(deviceclone.getDeviceInformation().asf);
        // getDeviceExternal may return no Asf for the stored reference, and in that case nothing
        // is sent.
        if (asfElem != null) {
          if (asfElem.getDeviceStatus().isValid() && asfElem.getDeviceStatus().state == 2) {
            // Cruceta: Apaga el PVV

            // Envia el comando
            PvvCommands command = new PvvCommands();
            command.turnOff = 1;

            // Parametros
            InteropParameters parameters = new InteropParameters();
            parameters.addParameter(new InteropParameter("language", "en-GB"));
            parameters.addParameter(new InteropParameter("username", Shared.getMessage("system")));

            // Envia el comando
            mep(parameters, command, deviceclone);
            Shared.printwarning("checkAsf", "Turn off PVV because its Asf is CROSS");
          }

        }
      }
    } catch (Exception ex) {
      Shared.printstack("exception on checkAsf", ex);
    }
  }

  @Override
  public DeviceAction[] sendCommands(InteropParameters parameters) throws ServerException, SerializationException,
      Exception {
    // Commands run in a fixed order: liberate, turnOff, reset, message, configuration. Each gets a
    // fresh PvvCommands holding only its own fields, so the action name and the message frame see
    // one action. All of them change the same clone, which is stored once at the end. The lock is
    // held from the clone to that store, so a poll cannot store in between.
    mutex.lockWrite();
    // Sub-actions catch their own exceptions and return a failed DeviceAction, so one failed ERU
    // call does not stop the later ones. Only an exception outside them, such as from reading the
    // body, cloning or storing, reaches the catch below. In that case nothing is stored and
    // responseError is returned instead.
    try {
      List<DeviceAction> result = new ArrayList<DeviceAction>();
      PvvCommands pvvCommands = (PvvCommands) parameters.getBodyContentValue(PvvCommands.class);
      Shared.println(name, Serialization.toPrettyString(pvvCommands));

      Pvv clone = (Pvv) Serialization.clone(device);

      // Prioridad
      if (pvvCommands.liberate == 1) {
        PvvCommands command = new PvvCommands();
        // liberate sets the clone's priority to -1, so later actions in the same call pass the
        // priority check. Example: clone priority 5, liberate, then turnOff with priority 3: 3 <
        // -1 is false, so the turn-off is sent.
        command.liberate = pvvCommands.liberate;
        // Envia el comando
        result.add(liberate(parameters, command, clone));
      }
      // Apaga con la prioridad que llega en el parametro
      if (pvvCommands.turnOff == 1) {
        PvvCommands command = new PvvCommands();
        // A turn-off goes through mep; getBodyContentMessage sees turnOff = 1 and builds the
        // one-byte off frame before it looks at any message.
        command.priority = pvvCommands.priority;
        command.turnOff = pvvCommands.turnOff;
        result.add(mep(parameters, command, clone));
      }

      if (pvvCommands.reset == 1) {
        PvvCommands command = new PvvCommands();
        command.priority = pvvCommands.priority;
        command.reset = pvvCommands.reset;
        result.add(reset(parameters, command, clone));
      }

      // Mensajes
      if (pvvCommands.message != null) {

        PvvCommands commandMep = new PvvCommands();
        commandMep.priority = pvvCommands.priority;

        commandMep.message = new PvvCommandsMessage();
        // Cronos
        if (pvvCommands.message.timeout >= 0) {
          // A negative timeout is not copied, so the default of a new PvvCommandsMessage is kept.
          commandMep.message.timeout = pvvCommands.message.timeout;
        }
        // Velocidad
        commandMep.message.speed = pvvCommands.message.speed;
        // Sincro
        commandMep.message.synchroActivation = pvvCommands.message.synchroActivation;

        // Parpadeos
        // Si no se indica el parametro, le asigna la configuración que tenga actualmente
        if (pvvCommands.message.blinkings == null) {
          // Filling the missing blinkings from the stored status, as 1 or 0, keeps the sign's
          // current blink state. This writes into the incoming request object itself.
          pvvCommands.message.blinkings = new PvvCommandsMessageBlinkings();
          pvvCommands.message.blinkings.blinkingCircle = (device.getDeviceStatus().blinkingCircle ? (byte) 1 : 0);
          pvvCommands.message.blinkings.blinkingFlashes = (device.getDeviceStatus().blinkingFlashes ? (byte) 1 : 0);
          pvvCommands.message.blinkings.blinkingSpeed = (device.getDeviceStatus().blinkingSpeed ? (byte) 1 : 0);
        }
        commandMep.message.blinkings = new PvvCommandsMessageBlinkings();
        // A value of -1 in the request leaves the field at the default of a new
        // PvvCommandsMessageBlinkings.
        if (pvvCommands.message.blinkings.blinkingCircle > -1) {
          commandMep.message.blinkings.blinkingCircle = pvvCommands.message.blinkings.blinkingCircle;
        }
        if (pvvCommands.message.blinkings.blinkingFlashes > -1) {
          commandMep.message.blinkings.blinkingFlashes = pvvCommands.message.blinkings.blinkingFlashes;
        }
        if (pvvCommands.message.blinkings.blinkingSpeed > -1) {
          commandMep.message.blinkings.blinkingSpeed = pvvCommands.message.blinkings.blinkingSpeed;
        }

        // Visibilidades
        // Si no se indica el parametro, le asigna la configuración que tenga actualmente
        if (pvvCommands.message.visibilities == null) {
          pvvCommands.message.visibilities = new PvvCommandsMessageVisibilities();
          pvvCommands.message.visibilities.visibilityCircle = device.getDeviceStatus().visibilityCircle;
          pvvCommands.message.visibilities.visibilityFlashes = device.getDeviceStatus().visibilityFlashes;
          pvvCommands.message.visibilities.visibilitySpeed = device.getDeviceStatus().visibilitySpeed;
        }
        commandMep.message.visibilities = new PvvCommandsMessageVisibilities();
        // Visibilities are copied without the -1 guard that the blinkings use.
        commandMep.message.visibilities.visibilityCircle = pvvCommands.message.visibilities.visibilityCircle;
        commandMep.message.visibilities.visibilityFlashes = pvvCommands.message.visibilities.visibilityFlashes;
        commandMep.message.visibilities.visibilitySpeed = pvvCommands.message.visibilities.visibilitySpeed;

        // Envia el comando
        result.add(mep(parameters, commandMep, clone));
      }

      if (pvvCommands.configuration != null) {
        // The request's configuration object is handed to mpp as it is, not field by field.
        PvvCommands commandMppConfiguration = new PvvCommands();
        commandMppConfiguration.priority = pvvCommands.priority;
        commandMppConfiguration.configuration = pvvCommands.configuration;
        // Envia el comando
        result.add(mpp(parameters, commandMppConfiguration, clone));
      }

      // Actualiza el dispositivo
      Shared.model.updateDevice(device, clone);

      // Actions come back in the order they ran. The array is empty when the request set none of
      // the five commands.
      return result.toArray(new DeviceAction[result.size()]);
    } catch (Exception exception) {
      Shared.printstack(name, exception);
      // Crea la respuesta correspondiente al error
      return art.servers.pvvserver.Shared.responseError(device, parameters, exception);
    } finally {
      mutex.releaseWrite();
    }
  }

  /**
   * Acción de enviar configuracion fija
   */
  private void updateMpp() throws Exception {
    try {

      // Sends a fixed configuration in the body, addressed from the stored device rather than a
      // poll clone and with language ca-ES. The reply for a matching PVV number is analysed into
      // the stored device itself.
      PvvCommandsConfiguration pvvCommandsConfiguration = new PvvCommandsConfiguration();
    //Preparar valores
    InteropParameters parametersOrder = new InteropParameters();
    parametersOrder.addParameter(new InteropParameter("operation", "setPvvMpp"));
    parametersOrder.addParameter(new InteropParameter("language", "ca-ES"));
    parametersOrder.addParameter(new InteropParameter("device", device.getDeviceInformation().connectionEru.eru));
    parametersOrder.addParameter(new InteropParameter("pvv", device.getDeviceInformation().connectionEru.pvvNumber + ""));


    //Nous valors MPP en milisegons
    int blinkon =500;
    int blinkoff=500;
    int brightness=65;
    pvvCommandsConfiguration.blinkOn = blinkon;
    pvvCommandsConfiguration.blinkOff = blinkoff;
    pvvCommandsConfiguration.brightness = brightness;
    pvvCommandsConfiguration.brightnessControl=2;
    pvvCommandsConfiguration.flashPeriod=20;
    pvvCommandsConfiguration.flashStopTime=10;
    pvvCommandsConfiguration.flashesOnPercentage=70;
    pvvCommandsConfiguration.flashesxPeriod=10;
    parametersOrder.addBodycontent(pvvCommandsConfiguration);


    // Peticion de datos a la eru
    InteropResponse response = (InteropResponse) Serialization.invoke("set", parametersOrder,
        device.getDeviceInformation().connectionEru.address, device.getDeviceInformation().connectionEru.port,
        device.getDeviceInformation().connectionEru.timeout);

    Object[] ls = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);
    List<Integer> lbytes = new ArrayList<Integer>();
    for (Object l : ls) {
      lbytes.add((int) l);
    }

    int pvvNumber = lbytes.get(1);

    // Comprueba que la informacion es del panel que se solicito
    if (pvvNumber == device.getDeviceInformation().connectionEru.pvvNumber) {

      // Informacion de respuesta
      int[] information = new int[lbytes.size() - 2];
      for (int i = 2; i < lbytes.size(); i++) {
        information[i - 2] = lbytes.get(i);
      }

      PvvDgtProtocolAnalyser.analyseResponsePPDgtEru(device, information);
    }
  } catch (Exception ex) {
    throw ex;
  }

  }

  /**
   * Accion de enviar configuracion
   *
   * @param parameters
   * @param command
   * @param deviceclone
   */

  private DeviceAction mpp(InteropParameters parameters, PvvCommands command, Pvv deviceclone) {
    // Returns an action in every case: rejected for priority, failed with the exception message,
    // or successful. Each one is also added to the model.
    Shared.println(name, "1.MPP: " + command.configuration);

    String language = (String) parameters.getParameterValue("language");

    // Nueva accion
    DeviceAction action = new DeviceAction(deviceclone, parameters, command);
    action.actionName = command.getActionName();

    try {

      // Comprueba la prioridad para realizar la accion
      int currentPriority = deviceclone.getDeviceStatus().priority;
      // A negative command priority skips the check. Otherwise it must be at least the current
      // priority. Example with current 3: 2 is rejected with result 2 and nothing is sent, while
      // 3, 5 or -1 go ahead.
      if (command.priority >= 0 && command.priority < currentPriority) {

        DeviceActionResult actionResult = new DeviceActionResult((byte) 2, Shared
            .getMessage("Insufficient priority"));
        action.setResult(actionResult);
        Shared.model.addAction(action);

        return action;
      }

      InteropParameters parametersOrder = new InteropParameters();
      parametersOrder.addParameter(new InteropParameter("operation", "setVmsPp"));
      parametersOrder.addParameter(new InteropParameter("language", language));
      parametersOrder.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));
      parametersOrder.addParameter(new InteropParameter("vms", deviceclone.getDeviceInformation().connectionEru.pvvNumber
          + ""));
      // Salvo en modo de brillo 1, parte del nivel de brillo del estado actual

      int brightness=-1;
      // In brightness mode 1 the start value is -1; in any other mode it is the current status
      // level.
      if (deviceclone.getDeviceConfiguration().brightnessMode!=1) {
        brightness=deviceclone.getDeviceStatus().brightnessLevel;
      }

      // Any request brightness other than -2 replaces the start value, so a request of -1 forces
      // the 65 default below.
      if (command.configuration.brightness != -2) {
        brightness = command.configuration.brightness;
      }

      // The configured time is scaled by 1000 and rounded, so 0.5 becomes 500. Any request value
      // above -1 replaces it, including 0.
      int blinkon = Math.round(deviceclone.getDeviceConfiguration().blinkOn * 1000);
      if (command.configuration.blinkOn > -1) {
        blinkon = Math.round(command.configuration.blinkOn * 1000);
      }

      int blinkoff = Math.round(deviceclone.getDeviceConfiguration().blinkOff * 1000);
      if (command.configuration.blinkOff > -1) {
        blinkoff = Math.round(command.configuration.blinkOff * 1000);
      }

      // A zero on-time or off-time, whether configured or requested, is sent as 500.
      if(blinkon==0){
          blinkon=500;
      }
      if(blinkoff==0){
        blinkoff=500;
      }


      // The 65 default is sent as it is. Any other value is scaled to the DGT level against
      // maximumBrightnessLevel.
      if(brightness ==-1)
      {
        brightness=65;
      }else
      {
        //Escalado al nivel de brillo DGT
        brightness = PvvDgtProtocolConstructor.getBrightnessDGTLevel(brightness, deviceclone.getDeviceInformation().maximumBrightnessLevel);
      }

      parametersOrder.addParameter(new InteropParameter("brightness", brightness+""));
      parametersOrder.addParameter(new InteropParameter("blinkon", blinkon+""));
      parametersOrder.addParameter(new InteropParameter("blinkoff", blinkoff+""));
      // The message time is always sent as "2", whatever the request contains.
      parametersOrder.addParameter(new InteropParameter("messagetime", "2"));

      // Peticion de datos a la eru
      InteropResponse response = (InteropResponse) Serialization.invoke("set", parametersOrder,
          deviceclone.getDeviceInformation().connectionEru.address, deviceclone.getDeviceInformation().connectionEru.port,
          deviceclone.getDeviceInformation().connectionEru.timeout);

      Object[] ls = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);
      List<Integer> lbytes = new ArrayList<Integer>();
      for (Object l : ls) {
        lbytes.add((int) l);
      }

      int pvvNumber = lbytes.get(1);

      // Comprueba que la informacion es del panel que se solicito
      if (pvvNumber == deviceclone.getDeviceInformation().connectionEru.pvvNumber) {

        // Informacion de respuesta
        int[] information = new int[lbytes.size() - 2];
        for (int i = 2; i < lbytes.size(); i++) {
          information[i - 2] = lbytes.get(i);
        }

        PvvDgtProtocolAnalyser.analyseResponsePPDgtEru(deviceclone, information);
      }

      // Priority and order time are set once the send has returned, even when the reply's PVV
      // number did not match and its payload was skipped.
      deviceclone.getDeviceStatus().priority = command.priority;
      deviceclone.getDeviceStatus().timestampOrder = System.currentTimeMillis();

      // Accion ok
      DeviceActionResult actionResult = new DeviceActionResult((byte) 1);
      action.setResult(actionResult);
      // Anade la accion al modelo
      Shared.model.addAction(action);

      return action;
    } catch (Exception exception) {
      // Accion con errores
      DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
      action.setResult(actionResult);
      // Anade la accion al modelo
      Shared.model.addAction(action);

      return action;
    }
  }

  private DeviceAction reset(InteropParameters parameters, PvvCommands command, Pvv deviceclone) {
    String language = (String) parameters.getParameterValue("language");

    // Nueva accion
    DeviceAction action = new DeviceAction(device, parameters, command);
    // Unlike mpp, the action is created on the stored device rather than the clone.
    action.actionName = command.getActionName();

    try {

      // Comprueba la prioridad para realizar la accion
      int currentPriority = deviceclone.getDeviceStatus().priority;
      if (command.priority >= 0 && command.priority < currentPriority) {

        DeviceActionResult actionResult = new DeviceActionResult((byte) 2, Shared
            .getMessage("Insufficient priority"));
        action.setResult(actionResult);
        Shared.model.addAction(action);

        return action;
      }

      // Parametros de envio
      InteropParameters parametersOrder = new InteropParameters();
      // The ERU address and PVV number come from the stored device here; the clone is used only
      // for the priority check and the fields set afterwards.
      parametersOrder.addParameter(new InteropParameter("operation", "setVmsReset"));
      parametersOrder.addParameter(new InteropParameter("language", language));
      parametersOrder.addParameter(new InteropParameter("device", device.getDeviceInformation().connectionEru.eru));
      parametersOrder.addParameter(new InteropParameter("vms", device.getDeviceInformation().connectionEru.pvvNumber + ""));

      // Peticion de datos a la eru
      InteropResponse response = (InteropResponse) Serialization.invoke("set", parametersOrder,
          device.getDeviceInformation().connectionEru.address, device.getDeviceInformation().connectionEru.port,
          device.getDeviceInformation().connectionEru.timeout);

      Object[] ls = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);
      List<Integer> lbytes = new ArrayList<Integer>();
      for (Object l : ls) {
        lbytes.add((int) l);
      }

      // The reply is converted but its contents are not examined. The reset counts as successful
      // whenever the request and the conversion do not throw.
      deviceclone.getDeviceStatus().priority = command.priority;
      deviceclone.getDeviceStatus().timestampOrder = System.currentTimeMillis();

      // Accion ok
      DeviceActionResult actionResult = new DeviceActionResult((byte) 1);
      action.setResult(actionResult);
      // Anade la accion al modelo
      Shared.model.addAction(action);

      return action;
    } catch (Exception exception) {

      // Accion con errores
      DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
      action.setResult(actionResult);
      // Anade la accion al modelo
      Shared.model.addAction(action);

      return action;
    }
  }

  /**
   * Accion de liberar el dispositivo
   *
   * @param parameters
   * @param command
   * @param deviceclone
   */
  private DeviceAction liberate(InteropParameters parameters, PvvCommands command, Pvv deviceclone) {
    // Sends nothing to the ERU; it only sets the clone's priority to -1, so any later command can
    // pass the priority check.
    String language = (String) parameters.getParameterValue("language");

    // Nueva accion
    DeviceAction action = new DeviceAction(device, parameters, command);
    action.actionName = command.getActionName();

    try {

      deviceclone.getDeviceStatus().priority = -1;

      // Accion ok
      DeviceActionResult actionResult = new DeviceActionResult((byte) 1);
      action.setResult(actionResult);
      // Anade la accion al modelo
      Shared.model.addAction(action);

      return action;
    } catch (Exception exception) {
      // Accion con errores
      DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
      action.setResult(actionResult);
      // Anade la accion al modelo
      Shared.model.addAction(action);

      return action;
    }
  }

  /**
   * Accion de enviar mensaje
   *
   * @param parameters
   * @param command
   * @param deviceclone
   */
  private DeviceAction mep(InteropParameters parameters, PvvCommands command, Pvv deviceclone) {
    // Serves both message orders and turn-offs from sendCommands and checkAsf;
    // getBodyContentMessage decides which frame is built.
    String language = (String) parameters.getParameterValue("language");
    String username = (String) parameters.getParameterValue("username");

    // Nueva accion
    DeviceAction action = new DeviceAction(device, parameters, command);
    action.actionName = command.getActionName();

    try {

      // Comprueba la prioridad para realizar la accion
      int currentPriority = deviceclone.getDeviceStatus().priority;
      // Same rule as in mpp: a negative priority skips the check; otherwise it must be at least
      // the clone's current priority.
      if (command.priority >= 0 && command.priority < currentPriority) {

        DeviceActionResult actionResult = new DeviceActionResult((byte) 2, Shared
            .getMessage("Insufficient priority"));
        action.setResult(actionResult);
        Shared.model.addAction(action);

        return action;
      }

      InteropParameters parametersOrder = new InteropParameters();
      parametersOrder.addParameter(new InteropParameter("operation", "setVmsMep"));
      parametersOrder.addParameter(new InteropParameter("language", language));
      parametersOrder.addParameter(new InteropParameter("device", device.getDeviceInformation().connectionEru.eru));
      parametersOrder.addParameter(new InteropParameter("vms", device.getDeviceInformation().connectionEru.pvvNumber + ""));

      // Contenido del mensaje
      byte[] message = getBodyContentMessage(command);
      // getBodyContentMessage throws for a speed that has no configured address, and that ends
      // here as a failed action with nothing sent.
      parametersOrder.addBodycontent(message);

      // Peticion de datos a la eru
      InteropResponse response = (InteropResponse) Serialization.invoke("set", parametersOrder,
          deviceclone.getDeviceInformation().connectionEru.address, deviceclone.getDeviceInformation().connectionEru.port,
          deviceclone.getDeviceInformation().connectionEru.timeout);

      Object[] ls = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);
      List<Integer> lbytes = new ArrayList<Integer>();
      for (Object l : ls) {
        lbytes.add((int) l);
      }

      int pvvNumber = lbytes.get(1);

      // Comprueba que la informacion es del panel que se solicito
      if (pvvNumber == deviceclone.getDeviceInformation().connectionEru.pvvNumber) {

        // Informacion de respuesta
        int[] information = new int[lbytes.size() - 2];
        for (int i = 2; i < lbytes.size(); i++) {
          information[i - 2] = lbytes.get(i);
        }

        // The set reply is analysed like a status read, so the clone shows the sign's state right
        // after the order.
        PvvDgtProtocolAnalyser.analyseResponseEP(device, deviceclone, information);
      }

      // A turn-off sent by checkAsf also stores its command priority on the clone passed in.
      deviceclone.getDeviceStatus().priority = command.priority;
      deviceclone.getDeviceStatus().timestampOrder = System.currentTimeMillis();

      // Activa la sincronizacion del mensaje si se solicita
      if (command.message != null) {
        // Sincro
        if (command.message.synchroActivation == 1) {
          // Parametros
          InteropParameters parametersSynchro = new InteropParameters();
          // The synchro request goes out only after the message send has returned, and its reply
          // is ignored. If it throws, the action is recorded as failed even though the message was
          // already sent.
          parametersSynchro.addParameter(new InteropParameter("operation", "setPvvSincro"));
          parametersSynchro.addParameter(new InteropParameter("language", language));
          parametersSynchro.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));
          parametersSynchro.addParameter(new InteropParameter("pvv", deviceclone.getDeviceInformation().connectionEru.pvvNumber
              + ""));
          parametersSynchro.addParameter(new InteropParameter("sincro", "1"));

          // Peticion de datos a la eru
          Serialization.invoke("set", parametersSynchro, deviceclone.getDeviceInformation().connectionEru.address,
              deviceclone.getDeviceInformation().connectionEru.port, deviceclone.getDeviceInformation().connectionEru.timeout);
        }
      }

      // Accion ok
      DeviceActionResult actionResult = new DeviceActionResult((byte) 1);
      action.setResult(actionResult);
      // Anade la accion al modelo
      Shared.model.addAction(action);

      return action;
    } catch (Exception exception) {
      // Accion con errores
      DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
      action.setResult(actionResult);
      // Anade la accion al modelo
      Shared.model.addAction(action);

      return action;
    }
  }

  private byte[] getBodyContentMessage(PvvCommands command) throws Exception {
    try {
      // 0(48) si apagado
      if (command.turnOff == 1) {
        // This test comes first so a turn-off command, which carries no message, never reads
        // command.message.
        return new byte[] { PvvDgtConstants.PVV_OFF };
      }
      // 0(48) si borrado
      if (command.message.speed == 0) {
        // Speed 0 gives the same single byte as a turn-off.
        return new byte[] { PvvDgtConstants.PVV_OFF };
      }

      // Comprueba que la velocidad existe
      PvvInformationConfigurationAddressSpeed addressSpeed = device.getDeviceInformation().configuration
          .getBySpeed(command.message.speed);
      // The speed must have an address in the device configuration; the thrown exception carries
      // the requested speed.
      if (addressSpeed == null) {
        throw new Exception(String.format("Error: Speed '%s' not found", command.message.speed));
      }

      // The frame is three header bytes (fixed block, topology, group count) and one four-byte
      // graphic group, seven bytes in all. The address cast to byte keeps only its low 8 bits.
      List<Byte> lresult = new ArrayList<Byte>();
      // Bloque fijo
      lresult.add((byte) PvvDgtConstants.PVV_FIX);
      lresult.add((byte) PvvDgtConstants.PVV_TOPOLOGY_1);
      // Numero de grupos de graficos
      lresult.add((byte) NumberUtils.IntToAscii(1));

      // 1 grupo de graficos
      // 1
      List<Byte> lgraphicA = new ArrayList<Byte>();
      // The group's bytes are fixed apart from the third, which is the graphic address found for
      // the speed.
      lgraphicA.add((byte) 49);
      // 1
      lgraphicA.add((byte) 49);
      // Direccion del grafico
      lgraphicA.add((byte) addressSpeed.address);
      // N
      lgraphicA.add((byte) 78);

      // Grupo ok
      lresult.addAll(lgraphicA);

      // Salida
      byte[] aux = new byte[lresult.size()];
      // Copies the boxed list into the primitive array that addBodycontent receives.
      for (int i = 0; i < aux.length; i++) {
        aux[i] = lresult.get(i);
      }

      return aux;
    } catch (Exception exception) {
      exception.printStackTrace();
      throw exception;
    }
  }
}
