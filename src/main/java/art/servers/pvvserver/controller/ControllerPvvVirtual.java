/*
 * Runs a virtual Pvv that stands for a group of member Pvv devices in the shared model. A polling
 * thread rebuilds the virtual's alarms, status and configuration from its valid members and stores
 * the result. sendCommands turns one request into orders, sent through Serialization.invoke to the
 * ERU connections of the virtual and its members. Both paths hold the same write mutex and change
 * only clones, and those clones reach the model through updateDevice and updateExternal at the
 * end. Members flagged as side are left out of the grouped message and out of the status choice.
 * The message step addresses them one by one instead.
 */
package art.servers.pvvserver.controller;

import art.library.interop.InteropParameter;
import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.DeviceActionResult;
import art.library.model.devices.DeviceConfiguration;
import art.library.model.devices.DeviceStatus;
import art.library.model.devices.vms.pvv.Pvv;
import art.library.model.devices.vms.pvv.PvvCommands;
import art.library.model.devices.vms.pvv.PvvConfiguration;
import art.library.model.devices.vms.pvv.PvvInformation;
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
import java.util.HashMap;
import java.util.List;

/**
 * A polling thread for one virtual device, which is the device field. Its members are not kept
 * here. They are looked up again on every poll and every request from the identifiers in
 * information.pvvs, so adding or removing a member takes effect on the next cycle.
 */
public class ControllerPvvVirtual extends ControllerPvv {

    
    /**
     * Trace label made from a localized prefix and the device's toString. It is also set as the
     * thread name, so log lines and thread dumps match.
     */
    private String name = null;
    /**
     * Forces the first online or offline call to log even when the stored offline alarm already
     * matches the new state. Whichever of the two runs first clears it.
     */
    private boolean firstTime = true;
    /**
     * Serialises the polling write in update() with sendCommands.
     */
    private Mutex mutex = new Mutex();

    /**
     * Gives device the Pvv passed in and names the thread after it. It then creates an empty
     * PvvStatus when none exists, because readConfigurationAndStatus reads the clone's status
     * priority without a null check.
     */
    public ControllerPvvVirtual(Pvv pvv) {
        super(pvv);
        device = pvv;
        name = Shared.getMessage("Controller pvv virtual") + " " + pvv.toString();
        setName(name);
        if(device.getDeviceStatus()==null) {
            device.status = new PvvStatus();
        }
    }

    /**
     * Poll loop. Each cycle calls update when the server is enabled, then sleeps for what is left
     * of the polling period, which is given in seconds in the device information. Exceptions from
     * update are swallowed, so one failed cycle does not end the thread. The loop stops on
     * interrupt, when exit is set, or when the device has left the model.
     */
    @Override
    public void run() {
        Shared.traceInformation(name, "Starting");
        while (!isInterrupted() && !exit) {
            long startTimestamp = System.currentTimeMillis();

            try {
                if (Shared.isServerEnabled()) {
                    update();
                }
            } catch (Exception exception) {
            }

            // Remaining time of the period in milliseconds. For example, polling 5 and an update
            // that took 1200 ms gives 5000 - 1200 = 3800 ms of sleep.
            long timetowait = (device.getDeviceInformation().polling * 1000) - (System.currentTimeMillis() - startTimestamp);

            // Caps the wait at one full period. This only changes the value if the clock stepped
            // backwards during the cycle and made the elapsed time negative.
            timetowait = Math.min(timetowait, device.getDeviceInformation().polling * 1000);

            if (timetowait > 0) {
                try {
                    sleep(timetowait);
                } catch (Exception exception) {
                }
            } else {
                // The update took the whole period or longer. A 50 ms pause still separates cycles
                // instead of looping with no wait.
                try {
                    sleep(50);
                } catch (Exception exception) {
                }
            }
            // Checked after the sleep, so a virtual removed from the model is noticed within about
            // one period, and its thread then finishes.
            if (!Shared.model.existsDevice(device.getIdentifier())) {
                exit = true;
            }
        }
        Shared.traceInformation(name, "Finishing");

    }

    /**
     * One polling cycle on a serialised clone of the virtual, which online or offline finally
     * store over device. The write mutex is held throughout, so sendCommands cannot commit its own
     * clone in the middle of a cycle and then have it overwritten by stale values.
     */
    private void update() throws Exception {        
        mutex.lockWrite();
        // Only the clone is changed during the cycle. The field device keeps the last stored
        // state, which online and offline read to tell whether the offline state has changed.
        Pvv pvvVirtualClone = (Pvv) Serialization.clone(device);
        try {
            List<Pvv> lisPvv = getAllValidPvvsOfVirtual(pvvVirtualClone);           
            // No member is both found and valid, so the virtual is reported offline and its
            // alarms, status and configuration are not recalculated.
            if(lisPvv.isEmpty()) {
                offline(pvvVirtualClone);
                return;
            }
            // Alarms are merged before status and configuration are copied from a member. Both
            // steps write to the same clone that online then stores.
            readAlarms(pvvVirtualClone, lisPvv);
            readConfigurationAndStatus(pvvVirtualClone, lisPvv);
            online(pvvVirtualClone);
        } catch (Exception exception) {
            // Any failure while reading members marks the virtual offline. The stored clone keeps
            // whatever alarms readAlarms had already set on it.
            offline(pvvVirtualClone);
            return;
        } finally {
            mutex.releaseWrite();
        }
    }

    /**
     * Resolves each identifier in information.pvvs through Shared.model.getDeviceExternal and
     * keeps, in list order, the members whose status is valid. Unknown identifiers are skipped. A
     * null list gives an empty result, which update treats as offline and sendCommands as a group
     * with no members.
     */
    private List<Pvv>  getAllValidPvvsOfVirtual(Pvv pvvVirtualClone)throws Exception {
        List<Pvv> lisPvv = new ArrayList<>();
        PvvInformation information = pvvVirtualClone.getDeviceInformation();
        if (information.pvvs == null) {
            return lisPvv;
        }
        for (String identifierVirtualDevice : pvvVirtualClone.getDeviceInformation().pvvs) {
            Pvv pvvElem = (Pvv) Shared.model.getDeviceExternal(identifierVirtualDevice);
            if (pvvElem == null) {
                continue;
            }
            if (pvvElem.getDeviceStatus().isValid()) {
                lisPvv.add(pvvElem);
            }
        }
        return lisPvv;
    }
    
    /**
     * Builds the pvv parameter of a grouped order. It skips side members and any member whose
     * stored priority is above a non-negative commandPriority. Each member kept is stamped in
     * place with that priority and the current time. Example: members with pvvNumber 3 at priority
     * 0 and pvvNumber 5 at priority 4, commandPriority 2 and joinChars "," give "3", and only the
     * first member is stamped with priority 2. An empty string means that no member qualified.
     */
    private String getAllPvvsNumbersOfVirtual(List<Pvv> devices, int commandPriority, String joinChars)throws Exception {
        List<String> lisPvvNumbers = new ArrayList<>();          
        for (Pvv pvvElem : devices) {
            // Side members never join the grouped list. sendCommands sends them their message
            // separately, with synchroActivation cleared.
            if (pvvElem.getDeviceInformation().side) {
                continue;
            }
            // A negative commandPriority skips this test, so every non-side member is listed and
            // stamped.
            if (commandPriority >= 0 && commandPriority < pvvElem.getDeviceStatus().priority) {
                continue;
            }
            // Because sendCommands passes member clones, this stamp is stored with those clones at
            // the commit. Later steps of the same request see these members as held at this
            // priority.
            pvvElem.getDeviceStatus().priority = commandPriority;
            pvvElem.getDeviceStatus().timestampOrder = System.currentTimeMillis();
            lisPvvNumbers.add(pvvElem.getDeviceInformation().connectionEru.pvvNumber+"");
        }
        return (lisPvvNumbers.isEmpty()) ? "" : String.join(joinChars, lisPvvNumbers); 
    }
    
    /**
     * Logs only when the stored device was not yet offline (alarm_offline not above zero) or on
     * the first cycle. Consecutive failed polls therefore print once.
     */
    private void offline(Pvv pvvVirtualClone) throws Exception {
        if (device.alarms.alarm_offline <= 0 || firstTime) {
            firstTime = false;
            String message = Shared.getMessage("Pvv offline");
            Shared.println(name, message);
        }
        // The offline alarm is set with the current time in milliseconds. Once stored, its value
        // above zero is what the next call's transition test reads, and online clears it with
        // false.
        pvvVirtualClone.setAlarm("alarm_offline", System.currentTimeMillis());
        Shared.model.updateDevice(device, pvvVirtualClone);
    }

    /**
     * Counterpart of offline. It logs on the change back from offline or on the first cycle,
     * clears both the offline and invalid alarms on the clone, and stores it.
     */
    private void online(Pvv pvvVirtualClone) throws Exception {
        if (device.alarms.alarm_offline > 0 || firstTime) {
            firstTime = false;
            String message = Shared.getMessage("Pvv virtual online");
            Shared.println(name, message);
        }
        pvvVirtualClone.setAlarm("alarm_offline", false);
        pvvVirtualClone.setAlarm("alarm_invalid", false);
        Shared.model.updateDevice(device, pvvVirtualClone);
    }

    /**
     * Merges member alarms into the virtual clone in two passes, so an alarm is on for the virtual
     * when at least one valid member has it on. The first pass sets every active alarm and
     * remembers its name. The second clears every alarm field of any member that no member has
     * active. Example: member A active [x], and member B active [] with fields [x, y], give x true
     * and y false. Names that no member knows keep the clone's previous value.
     */
    private void readAlarms(Pvv pvvVirtualClone, List<Pvv> lisPvv) throws Exception {
        try {
            HashMap<String, String> halarms = new HashMap<>();
            for (Pvv pvvElem : lisPvv) {
                List<String> lalarmsElem = pvvElem.getDeviceAlarms().getActiveAlarms();
                for (String alarmName : lalarmsElem) {
                    pvvVirtualClone.setAlarm(alarmName, true);
                    halarms.putIfAbsent(alarmName, alarmName);
                }
            }
            for (Pvv pvvElem : lisPvv) {
                List<String> lalarms = pvvElem.getDeviceAlarms().getAlarmsFieldsNames();
                for (String alarmName : lalarms) {
                    // Names active on some member are skipped, so this clearing pass cannot undo
                    // the first pass.
                    if (halarms.containsKey(alarmName)) {
                        continue;
                    }
                    pvvVirtualClone.setAlarm(alarmName, false);
                }
            }
        } catch (Exception exception) {
            throw exception;
        }
    }
    
    /**
     * Copies status and configuration from one member. The member chosen has state 1, is not a
     * side member, and has the lowest speed, with the first one kept on a tie. Example: speeds 80,
     * 60 and 100 select the member at 60. Both objects are deep copies made by
     * Serialization.clone, so later changes to the virtual never reach the member.
     */
    private void readConfigurationAndStatus(Pvv pvvVirtualClone, List<Pvv> lisPvv) throws Exception {
        try {                
            PvvStatus minPvvStatus = null;
            PvvConfiguration minPvvConfiguration = null;
            
            // Saved because the status object may be replaced below, and the virtual must keep its
            // own priority, which the priority checks of turnOff and mep read.
            int priorityVirtual = pvvVirtualClone.getDeviceStatus().priority;
            
            for (Pvv pvvElem : lisPvv) {
                // Members in any state other than 1 cannot be selected, whatever their speed.
                if (pvvElem.getDeviceStatus().state != 1) {
                    continue;
                }
                if ((minPvvStatus == null || pvvElem.getDeviceStatus().speed < minPvvStatus.speed) && !pvvElem.getDeviceInformation().side) {
                    minPvvStatus = pvvElem.getDeviceStatus();
                    minPvvConfiguration = pvvElem.getDeviceConfiguration();
                }
            }

            // No member qualified. The old status object stays and only state and speed are
            // zeroed, so its other fields keep their last values.
            if (minPvvStatus == null) {
                pvvVirtualClone.getDeviceStatus().state = 0;
                pvvVirtualClone.getDeviceStatus().speed = 0;
            } else {
                pvvVirtualClone.status = (DeviceStatus) Serialization.clone(minPvvStatus);
            }
            // With nothing selected, a new PvvConfiguration replaces the previous copy instead of
            // keeping it.
            if (minPvvConfiguration == null) {
                pvvVirtualClone.configuration = new PvvConfiguration();
            } else {
                pvvVirtualClone.configuration = (DeviceConfiguration) Serialization.clone(minPvvConfiguration);
            }
            // Writes the saved priority back onto whichever status object is now in place.
            pvvVirtualClone.getDeviceStatus().priority =  priorityVirtual;
        } catch (Exception exception) {
            // The stack trace is printed only for the device whose identifier equals
            // PvvServer.devicelog, ignoring case. The exception is rethrown in every case, so
            // update marks the virtual offline.
            if (device.getIdentifier().equalsIgnoreCase(PvvServer.devicelog)) {
                exception.printStackTrace();
            }
            
            throw exception;
        }
    }
    
    /**
     * Runs the parts of one PvvCommands request in a fixed order: liberate, turnOff, message, then
     * configuration. Each part that is present adds one or more DeviceActions to the result.
     * Because liberate runs first, a request that liberates and sends a message lowers the
     * priority before the message's check. The virtual clone and every member clone are stored at
     * the end even when some actions failed. An exception that escapes the steps becomes an error
     * response from responseError, and if it is thrown before updateDevice nothing is stored.
     */
    @Override
    public DeviceAction[] sendCommands(InteropParameters parameters) throws ServerException, SerializationException, Exception {
        mutex.lockWrite();
        try {
            List<DeviceAction> result = new ArrayList<>();
            PvvCommands pvvCommands = (PvvCommands) parameters.getBodyContentValue(PvvCommands.class);
            // Traces the incoming commands only for devices whose identifier starts with
            // "08-PVV-ED". The same prefix test gates most trace lines in this class.
            if(device.getIdentifier().indexOf("08-PVV-ED")==0) {
                Shared.println(name, Serialization.toPrettyString(pvvCommands));
            }
            
            // Every change is made on clones and committed in one step at the end, under the mutex
            // that update() takes too, held for the whole request so no poll stores in between.
            // Priority changes made by a step are therefore visible to the later steps of the same
            // request through the clones, which the priority checks of turnOff and mep read.
            Pvv clone = (Pvv) Serialization.clone(device);
            
            // Obtenemos los PVVs del virtual
            
            List<Pvv> devicesClone = new ArrayList<>();   
            // Each valid member is deep-copied. Priority stamps and analysed replies then land on
            // these copies, and the model only sees them at the commit.
            for(Pvv pvv:getAllValidPvvsOfVirtual(clone)) {
                devicesClone.add((Pvv)Serialization.clone(pvv));
            }
            
            // Each part gets a fresh PvvCommands with only its own fields copied from the request.
            // Liberate copies no priority and performs no priority check.
            if (pvvCommands.liberate == 1) {
                PvvCommands command = new PvvCommands();                
                command.liberate = pvvCommands.liberate;                 
                result.add(liberate(parameters, command, clone, devicesClone));
            }
            // The request priority is kept so that turnOff can compare it with the virtual clone's
            // current priority.
            if (pvvCommands.turnOff == 1) {
                PvvCommands command = new PvvCommands();
                command.priority = pvvCommands.priority;
                command.turnOff = pvvCommands.turnOff;
                result.add(turnOff(parameters, command, clone, devicesClone));
            }
            // Builds the message order from the request. Blinkings and visibilities the request
            // leaves out are filled from the virtual's stored status.
            if (pvvCommands.message != null) {
                PvvCommands commandMep = new PvvCommands();
                commandMep.priority = pvvCommands.priority;
                commandMep.configuration = new PvvCommandsConfiguration();
                commandMep.message = new PvvCommandsMessage();
                // A negative timeout in the request is not copied, so the new message keeps its
                // own default.
                if (pvvCommands.message.timeout >= 0) {
                    commandMep.message.timeout = pvvCommands.message.timeout;
                }
                commandMep.message.speed = pvvCommands.message.speed;
                commandMep.message.synchroActivation = pvvCommands.message.synchroActivation;

                // Missing blinkings are taken from the stored status, with each true flag becoming
                // 1 and each false flag 0. The request object itself is filled in here. Without a
                // status the fresh object's defaults are used.
                if (pvvCommands.message.blinkings == null) {
                    pvvCommands.message.blinkings = new PvvCommandsMessageBlinkings();
                    if(device.getDeviceStatus()!=null) {
                        pvvCommands.message.blinkings.blinkingCircle = (device.getDeviceStatus().blinkingCircle) ? 1:0;
                        pvvCommands.message.blinkings.blinkingFlashes = (device.getDeviceStatus().blinkingFlashes) ? 1:0;
                        pvvCommands.message.blinkings.blinkingSpeed = (device.getDeviceStatus().blinkingSpeed) ? 1:0;
                    }
                }
                commandMep.message.blinkings = new PvvCommandsMessageBlinkings();
                // A blinking value of -1 or lower means not given, and the field then keeps the
                // default of the new PvvCommandsMessageBlinkings.
                if (pvvCommands.message.blinkings.blinkingCircle > -1) {
                    commandMep.message.blinkings.blinkingCircle = pvvCommands.message.blinkings.blinkingCircle;
                }
                if (pvvCommands.message.blinkings.blinkingFlashes > -1) {
                    commandMep.message.blinkings.blinkingFlashes = pvvCommands.message.blinkings.blinkingFlashes;
                }
                if (pvvCommands.message.blinkings.blinkingSpeed > -1) {
                    commandMep.message.blinkings.blinkingSpeed = pvvCommands.message.blinkings.blinkingSpeed;
                }

                // Missing visibilities are filled the same way. Unlike blinkings, all three are
                // then copied with no not-given test.
                if (pvvCommands.message.visibilities == null) {
                    pvvCommands.message.visibilities = new PvvCommandsMessageVisibilities();
                    if(device.getDeviceStatus()!=null) {
                        pvvCommands.message.visibilities.visibilityCircle = device.getDeviceStatus().visibilityCircle;
                        pvvCommands.message.visibilities.visibilityFlashes = device.getDeviceStatus().visibilityFlashes;
                        pvvCommands.message.visibilities.visibilitySpeed = device.getDeviceStatus().visibilitySpeed;
                    }
                }
                commandMep.message.visibilities = new PvvCommandsMessageVisibilities();
                commandMep.message.visibilities.visibilityCircle = pvvCommands.message.visibilities.visibilityCircle;
                commandMep.message.visibilities.visibilityFlashes = pvvCommands.message.visibilities.visibilityFlashes;
                commandMep.message.visibilities.visibilitySpeed = pvvCommands.message.visibilities.visibilitySpeed;                
                // The grouped message is sent through the virtual clone. mep addresses, in one
                // order, the non-side members that pass its priority test.
                result.add(mep(parameters, commandMep, clone, devicesClone));
                
                // Side members are outside the grouped order, so each gets its own deep copy of
                // the message with synchroActivation forced to 0. Only the grouped order can
                // therefore trigger the synchro request.
                PvvCommands commandMepElem = (PvvCommands) Serialization.clone(commandMep);
                commandMepElem.message.synchroActivation = 0;
                for (Pvv pvvElem : devicesClone) {
                    if (pvvElem.getDeviceInformation().side == false) {
                        continue;
                    }
                    // The member clone is both the target of the order and the device whose
                    // priority is checked and then stamped.
                    result.add(mep(parameters, commandMepElem, pvvElem, devicesClone));
                }
            }
            // The configuration part goes to every valid member, side members included, each with
            // its own clone of the command.
            if (pvvCommands.configuration != null) {
                PvvCommands commandMppConfiguration = new PvvCommands();
                commandMppConfiguration.configuration = pvvCommands.configuration;
                for (Pvv pvvElem : devicesClone) {
                    PvvCommands commandMppConfigurationElem = (PvvCommands)Serialization.clone(commandMppConfiguration);
                    result.add(mpp(parameters, commandMppConfigurationElem, pvvElem));
                }                
            }
            
            // Commit step. The virtual clone replaces device in the model, then each member clone
            // goes to the controller registered under that member's identifier. The cast requires
            // that controller to be a ControllerPvvDGTEru.
            Shared.model.updateDevice(device, clone);
            for (Pvv pvvCloneElem : devicesClone) {
                ControllerPvvDGTEru controller= (ControllerPvvDGTEru) Shared.getDeviceController(pvvCloneElem.getIdentifier());
                controller.updateExternal(pvvCloneElem);
            }               
            
            return result.toArray(new DeviceAction[result.size()]);

        } catch (Exception exception) {
            // Returns the error response instead of the collected actions. The mutex is still
            // released by the finally block.
            return art.servers.pvvserver.Shared.responseError(device, parameters, exception);
        } finally {
            mutex.releaseWrite();
        }
    }

    /**
     * Sends a configuration order (setPvvMpp) to one member's ERU connection and feeds the reply
     * back into that member clone. A command field counts as given when it is above -1, or other
     * than -2 for brightness. Fields not given come from the clone's configuration. On success the
     * clone takes the command's priority. Success and failure are both recorded as a DeviceAction
     * in the model.
     */
    private DeviceAction mpp(InteropParameters parameters, PvvCommands command,Pvv deviceclone) {
        String language = (String) parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(deviceclone, parameters, command);
        action.actionName = command.getActionName();

        try {

            // Leemos el dispositivo del modelo
            Pvv currentPvv = (Pvv) Shared.model.getDevice(deviceclone.getIdentifier());
            // The priority compared here is the one stored in the model for the member. Changes
            // made to clones earlier in the same request are not seen by this check.
            int currentPriority = currentPvv.getDeviceStatus().priority;
            if (command.priority >= 0 && command.priority < currentPriority) {
                //No hay suficiente prioridad
                return generateInsufficientPriorityAction(action);
            }
            PvvCommandsConfiguration pvvCommandsConfiguration = new PvvCommandsConfiguration();

            InteropParameters parametersOrder = new InteropParameters();
            parametersOrder.addParameter(new InteropParameter("operation", "setPvvMpp"));
            parametersOrder.addParameter(new InteropParameter("language", language));
            // The order is addressed by the ERU device name and the member's pvv number. It is
            // sent to that connection's address and port.
            parametersOrder.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));
            parametersOrder.addParameter(new InteropParameter("pvv", "" + deviceclone.getDeviceInformation().connectionEru.pvvNumber));

            // A brightness of -1 means the default chosen below. A brightnessMode other than 1
            // uses the current status level. A command value other than -2 overrides both and also
            // copies brightnessControl into the order.
            int brightness = -1;

            if (deviceclone.getDeviceConfiguration().brightnessMode != 1) {
                brightness = deviceclone.getDeviceStatus().brightnessLevel;
            }

            if (command.configuration.brightness != -2) {
                brightness = command.configuration.brightness;
                pvvCommandsConfiguration.brightnessControl = command.configuration.brightnessControl;
            }

            // Blink values are multiplied by 1000 and rounded, for example 0.75 becomes 750. The
            // command value wins when it is above -1.
            int blinkon = Math.round(deviceclone.getDeviceConfiguration().blinkOn * 1000);
            if (command.configuration.blinkOn > -1) {
                blinkon = Math.round(command.configuration.blinkOn * 1000);
            }
            int blinkoff = Math.round(deviceclone.getDeviceConfiguration().blinkOff * 1000);
            if (command.configuration.blinkOff > -1) {
                blinkoff = Math.round(command.configuration.blinkOff * 1000);
            }

            // A zero or negative result falls back to 500, for on and off separately.
            if (blinkon <= 0) {
                blinkon = 500;
            }
            if (blinkoff <= 0) {
                blinkoff = 500;
            }
            // A brightness still at -1 is sent as 65. Any other value is converted by
            // getBrightnessDGTLevel using the member's maximumBrightnessLevel.
            if (brightness == -1) {
                brightness = 65;
            } else {
                brightness = PvvDgtProtocolConstructor.getBrightnessDGTLevel(brightness, deviceclone.getDeviceInformation().maximumBrightnessLevel);
            }
            pvvCommandsConfiguration.blinkOn = blinkon;
            pvvCommandsConfiguration.blinkOff = blinkoff;
            pvvCommandsConfiguration.brightness = brightness;
            pvvCommandsConfiguration.flashPeriod = deviceclone.getDeviceConfiguration().flashPeriod * 10;
            if (command.configuration.flashPeriod > -1) {
                // Flash times are sent in tenths of a second, whether configured or from the
                // command. For example, a command flashPeriod of 3 is sent as 30.
                pvvCommandsConfiguration.flashPeriod = command.configuration.flashPeriod * 10;
            }
            pvvCommandsConfiguration.flashStopTime = deviceclone.getDeviceConfiguration().flashStopTime * 10;
            if (command.configuration.flashStopTime > -1) {
                pvvCommandsConfiguration.flashStopTime = command.configuration.flashStopTime * 10;
            }
            // flashesOnPercentage and flashesxPeriod are sent as they are, with no scaling, and
            // the command value wins when above -1.
            pvvCommandsConfiguration.flashesOnPercentage = deviceclone.getDeviceConfiguration().flashesOnPercentage;
            if (command.configuration.flashesOnPercentage > -1) {
                pvvCommandsConfiguration.flashesOnPercentage = command.configuration.flashesOnPercentage;
            }
            pvvCommandsConfiguration.flashesxPeriod = deviceclone.getDeviceConfiguration().flashesxPeriod;
            if (command.configuration.flashesxPeriod > -1) {
                pvvCommandsConfiguration.flashesxPeriod = command.configuration.flashesxPeriod;
            }

            parametersOrder.addBodycontent(pvvCommandsConfiguration);

            if (device.getIdentifier().indexOf("08-PVV-ED")==0) {
                Shared.println(name, currentPvv.getIdentifier() + " - Configuration Body: "+Serialization.toPrettyString(pvvCommandsConfiguration));
            }
            
            // Blocking call with the timeout from the member's connection settings. A failure here
            // is caught below and recorded as result 2.
            InteropResponse response = (InteropResponse) Serialization.invoke("set", parametersOrder, deviceclone.getDeviceInformation().connectionEru.address, deviceclone.getDeviceInformation().connectionEru.port, deviceclone.getDeviceInformation().connectionEru.timeout);

            // Analizamos configuracion
            Object[] lobject = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);
            // Every reply value is cast to Integer, so a reply of another type fails the action.
            List<Integer> lbytes = new ArrayList<>();
            for (Object o : lobject) {
                lbytes.add(((Integer) o).intValue());
            }

            // Index 1 of the reply holds the pvv number that answered. Only a match with this
            // member passes the values from index 2 on to the analyser. Example: four values with
            // 7 at index 1 and pvvNumber 7 pass the last two values.
            int pvvNumber = lbytes.get(1).intValue();

            if (pvvNumber == deviceclone.getDeviceInformation().connectionEru.pvvNumber) {
                int[] information = new int[lbytes.size() - 2];
                for (int i = 2; i < lbytes.size(); i++) {
                    information[i - 2] = lbytes.get(i).intValue();
                }
                PvvDgtProtocolAnalyser.analyseResponsePPDgtEru(deviceclone, information);
            }

            // Priority and timestamp are set even when the reply named another pvv number and was
            // not analysed.
            deviceclone.getDeviceStatus().priority = command.priority;
            deviceclone.getDeviceStatus().timestampOrder = System.currentTimeMillis();

            // Result code 1 marks success and 2 marks failure throughout this class.
            DeviceActionResult actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);

            Shared.model.addAction(action);

            return action;

        } catch (Exception exception) {
            // Errors, including a reply too short to have index 1, are recorded with their message
            // rather than thrown. sendCommands then carries on with the remaining parts.
            DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }
    }
    
    /**
     * Builds the same configuration order as mpp, with two differences. Blink values fall back to
     * 500 only when exactly 0, so negative values are sent as they are. Its trace line also leaves
     * out the member identifier.
     */
    private DeviceAction mpp2(InteropParameters parameters, PvvCommands command,Pvv deviceclone) {
        String language = (String) parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(deviceclone, parameters, command);
        action.actionName = command.getActionName();

        try {

            // Leemos el dispositivo del modelo
            Pvv currentPvv = (Pvv) Shared.model.getDevice(deviceclone.getIdentifier());
            int currentPriority = currentPvv.getDeviceStatus().priority;
            if (command.priority >= 0 && command.priority < currentPriority) {
                //No hay suficiente prioridad
                return generateInsufficientPriorityAction(action);
            }
            PvvCommandsConfiguration pvvCommandsConfiguration = new PvvCommandsConfiguration();

            InteropParameters parametersOrder = new InteropParameters();
            parametersOrder.addParameter(new InteropParameter("operation", "setPvvMpp"));
            parametersOrder.addParameter(new InteropParameter("language", language));
            parametersOrder.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));
            parametersOrder.addParameter(new InteropParameter("pvv", "" + deviceclone.getDeviceInformation().connectionEru.pvvNumber));

            int brightness = -1;

            if (deviceclone.getDeviceConfiguration().brightnessMode != 1) {
                brightness = deviceclone.getDeviceStatus().brightnessLevel;
            }

            if (command.configuration.brightness != -2) {
                brightness = command.configuration.brightness;
                pvvCommandsConfiguration.brightnessControl = command.configuration.brightnessControl;
            }

            int blinkon = Math.round(deviceclone.getDeviceConfiguration().blinkOn * 1000);
            if (command.configuration.blinkOn > -1) {
                blinkon = Math.round(command.configuration.blinkOn * 1000);
            }
            int blinkoff = Math.round(deviceclone.getDeviceConfiguration().blinkOff * 1000);
            if (command.configuration.blinkOff > -1) {
                blinkoff = Math.round(command.configuration.blinkOff * 1000);
            }

            if (blinkon == 0) {
                blinkon = 500;
            }
            if (blinkoff == 0) {
                blinkoff = 500;
            }
            if (brightness == -1) {
                brightness = 65;
            } else {
                brightness = PvvDgtProtocolConstructor.getBrightnessDGTLevel(brightness, deviceclone.getDeviceInformation().maximumBrightnessLevel);
            }
            pvvCommandsConfiguration.blinkOn = blinkon;
            pvvCommandsConfiguration.blinkOff = blinkoff;
            pvvCommandsConfiguration.brightness = brightness;
            pvvCommandsConfiguration.flashPeriod = deviceclone.getDeviceConfiguration().flashPeriod * 10;
            if (command.configuration.flashPeriod > -1) {
                pvvCommandsConfiguration.flashPeriod = command.configuration.flashPeriod * 10;
            }
            pvvCommandsConfiguration.flashStopTime = deviceclone.getDeviceConfiguration().flashStopTime * 10;
            if (command.configuration.flashStopTime > -1) {
                pvvCommandsConfiguration.flashStopTime = command.configuration.flashStopTime * 10;
            }
            pvvCommandsConfiguration.flashesOnPercentage = deviceclone.getDeviceConfiguration().flashesOnPercentage;
            if (command.configuration.flashesOnPercentage > -1) {
                pvvCommandsConfiguration.flashesOnPercentage = command.configuration.flashesOnPercentage;
            }
            pvvCommandsConfiguration.flashesxPeriod = deviceclone.getDeviceConfiguration().flashesxPeriod;
            if (command.configuration.flashesxPeriod > -1) {
                pvvCommandsConfiguration.flashesxPeriod = command.configuration.flashesxPeriod;
            }

            parametersOrder.addBodycontent(pvvCommandsConfiguration);

            if (device.getIdentifier().indexOf("08-PVV-ED")==0) {
                Shared.println(name, "Configuration Body: "+Serialization.toPrettyString(pvvCommandsConfiguration));
            }
            
            
            InteropResponse response = (InteropResponse) Serialization.invoke("set", parametersOrder, deviceclone.getDeviceInformation().connectionEru.address, deviceclone.getDeviceInformation().connectionEru.port, deviceclone.getDeviceInformation().connectionEru.timeout);

            // Analizamos configuracion
            Object[] lobject = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);
            List<Integer> lbytes = new ArrayList<>();
            for (Object o : lobject) {
                lbytes.add(((Integer) o).intValue());
            }

            int pvvNumber = lbytes.get(1).intValue();

            if (pvvNumber == deviceclone.getDeviceInformation().connectionEru.pvvNumber) {
                int[] information = new int[lbytes.size() - 2];
                for (int i = 2; i < lbytes.size(); i++) {
                    information[i - 2] = lbytes.get(i).intValue();
                }
                PvvDgtProtocolAnalyser.analyseResponsePPDgtEru(deviceclone, information);
            }

            deviceclone.getDeviceStatus().priority = command.priority;
            deviceclone.getDeviceStatus().timestampOrder = System.currentTimeMillis();

            DeviceActionResult actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);

            Shared.model.addAction(action);

            return action;

        } catch (Exception exception) {
            DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }
    }    

    /**
     * Sets the priority of the virtual clone to -1 with no priority check and no order sent. When
     * the clone has a pvvs list, every valid member clone is set to -1 as well. Any later order
     * then passes, because the check rejects only when a non-negative command priority is below
     * the current one; for example, command priority 0 against -1 is accepted. The action is built
     * on device rather than on the clone.
     */
    private DeviceAction liberate(InteropParameters parameters, PvvCommands command,Pvv deviceclone, List<Pvv> devicesClone) {
        String language = (String) parameters.getParameterValue("language");

        DeviceAction action = new DeviceAction(device, parameters, command);
        action.actionName = command.getActionName();
        try {

            deviceclone.getDeviceStatus().priority = -1;
            deviceclone.getDeviceStatus().timestampOrder = System.currentTimeMillis();
            
            boolean isVirtual = (deviceclone.getDeviceInformation().pvvs != null);
            
            if(isVirtual) {
                for (Pvv pvvElem : devicesClone) {
                    pvvElem.getDeviceStatus().priority = -1;
                    pvvElem.getDeviceStatus().timestampOrder = System.currentTimeMillis();
                }
            }
            
            DeviceActionResult actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);

            Shared.model.addAction(action);

            return action;
        } catch (Exception exception) {
            DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }
    }

    /**
     * The priority check uses the virtual clone's priority. For a virtual, each valid
     * member then gets its own setPvvMep with the one-byte turn-off body.
     */
    private DeviceAction turnOff(InteropParameters parameters, PvvCommands command, Pvv deviceclone, List<Pvv> devicesClone) {
        boolean isVirtual = (deviceclone.getDeviceInformation().pvvs != null);
        String language = (String) parameters.getParameterValue("language");
        String username = (String) parameters.getParameterValue("username");

        DeviceAction action = new DeviceAction(deviceclone, parameters, command);
        action.actionName = command.getActionName();
        try {

            // Leemos el dispositivo del modelo
            Pvv currentPvv = (Pvv) Shared.model.getDevice(deviceclone.getIdentifier());
            // Reads the clone's priority, so a liberate earlier in the same request already
            // counts. Example: a clone at priority 3 rejects command priority 2 but accepts 3, 5
            // or any negative value.
            int currentPriority = deviceclone.getDeviceStatus().priority;
            if (command.priority >= 0 && command.priority < currentPriority) {
                //No hay suficiente prioridad
                return generateInsufficientPriorityAction(action);
            }
            
            
            
            // Holds the most recent member error. When several members fail, only the last one's
            // message reaches the action.
            Exception failure = null;
            // A device with no pvvs list sends nothing here, yet its priority is still stamped and
            // the action succeeds.
            if(isVirtual) {
                for(Pvv pvvElem:devicesClone) {
                    // A member that fails is logged and skipped. The others are still sent, then
                    // the action fails with that member's error.
                    try {
                        InteropParameters parametersOrder = new InteropParameters();
                        parametersOrder.addParameter(new InteropParameter("operation", "setPvvMep"));
                        parametersOrder.addParameter(new InteropParameter("language", language));
                        parametersOrder.addParameter(new InteropParameter("device", pvvElem.getDeviceInformation().connectionEru.eru));
                        parametersOrder.addParameter(new InteropParameter("pvv", ""+pvvElem.getDeviceInformation().connectionEru.pvvNumber));                    
                        if (device.getIdentifier().indexOf("08-PVV-ED")==0) {
                            Shared.println(name, pvvElem.getIdentifier()+" - "+Serialization.toPrettyString(parametersOrder));
                        }
                        // command.turnOff is 1 here, so the body is the single off byte whatever
                        // the member's speed table holds.
                        byte[] message = getBodyContentMessage(command,pvvElem);
                        // Hex trace of the body. Formatting a byte with %02X prints two unsigned
                        // digits, so -1 appears as FF.
                        String s = "> ";
                        for(int i=0;i<message.length;i++) {
                            s += String.format("%02X ",message[i]);
                        }
                        if (device.getIdentifier().indexOf("08-PVV-ED")==0) {
                            Shared.println(name, s);
                        }
                        parametersOrder.addBodycontent(message);                    
                        InteropResponse response = (InteropResponse) Serialization.invoke("set", parametersOrder, pvvElem.getDeviceInformation().connectionEru.address, pvvElem.getDeviceInformation().connectionEru.port, pvvElem.getDeviceInformation().connectionEru.timeout);
                        Object[] lobject = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);
                        List<Integer> lbytes = new ArrayList<>();
                        for (Object o : lobject) {
                            lbytes.add(((Integer) o).intValue());
                        }
                        s = "< ";
                        for(int i=0;i<lbytes.size();i++) {
                            s += String.format("%02X ",lbytes.get(i));
                        }                
                        if (device.getIdentifier().indexOf("08-PVV-ED")==0) {
                            Shared.println(name, s);
                        }

                        // Same reply check as mpp: index 1 must equal this member's pvv number.
                        // The rest is then analysed against both the member clone and the virtual
                        // clone.
                        int pvvNumber = lbytes.get(1).intValue();

                        if (pvvNumber == pvvElem.getDeviceInformation().connectionEru.pvvNumber) {
                            int[] information = new int[lbytes.size() - 2];
                            for (int i = 2; i < lbytes.size(); i++) {
                                information[i - 2] = lbytes.get(i).intValue();
                            }
                            PvvDgtProtocolAnalyser.analyseResponseEP(pvvElem, deviceclone, information);
                            if (device.getIdentifier().indexOf("08-PVV-ED")==0) {
                                Shared.println(name,pvvElem.getIdentifier()+" - Analyzed");
                            }
                        }                    
                    } catch(Exception e) {
                        Shared.printstack(name, e);
                        failure = e;
                    }
                }
            }
            // Thrown only after every member has been tried, so one member's failure does not stop
            // the others. The catch below records result 2, and the virtual's priority is left
            // unchanged.
            if (failure != null) {
                throw failure;
            }
            deviceclone.getDeviceStatus().priority = command.priority;
            deviceclone.getDeviceStatus().timestampOrder = System.currentTimeMillis();            
            if (device.getIdentifier().indexOf("08-PVV-ED")==0) {
                Shared.println(name, "TurnOff Ok");
            }            
            DeviceActionResult actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);

            Shared.model.addAction(action);

            return action;

        } catch (Exception exception) {
            DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }
    }
    
    /**
     * Sends a message order for a single Pvv or for a virtual, which is told apart by a non-null
     * pvvs list. A virtual gets setPvvMepm, with all qualifying non-side members in one
     * comma-separated pvv parameter, sent to the virtual's own ERU connection. A single device
     * gets setPvvMep with its pvv number, and only that reply is analysed. The priority is then
     * stamped on deviceclone, and a synchro order follows when asked for.
     */
    private DeviceAction mep(InteropParameters parameters, PvvCommands command, Pvv deviceclone, List<Pvv> devicesClone) {
        boolean isVirtual = (deviceclone.getDeviceInformation().pvvs != null);
        String language = (String) parameters.getParameterValue("language");
        String username = (String) parameters.getParameterValue("username");

        DeviceAction action = new DeviceAction(deviceclone, parameters, command);
        action.actionName = command.getActionName();
        try {

            // Leemos el dispositivo del modelo
            Pvv currentPvv = (Pvv) Shared.model.getDevice(deviceclone.getIdentifier());
            int currentPriority = deviceclone.getDeviceStatus().priority;
            if (command.priority >= 0 && command.priority < currentPriority) {
                //No hay suficiente prioridad
                return generateInsufficientPriorityAction(action);
            }
            
            // getAllPvvsNumbersOfVirtual also stamps the listed member clones with this priority.
            // If every non-side member holds a higher priority, the list is empty and the order is
            // refused without sending.
            String pvvIdentifier = (isVirtual)?getAllPvvsNumbersOfVirtual(devicesClone, command.priority,","):(""+currentPvv.getDeviceInformation().connectionEru.pvvNumber);   
            if(isVirtual && pvvIdentifier.isEmpty()) {
                return generateInsufficientPriorityAction(action);
            }
            
            InteropParameters parametersOrder = new InteropParameters();
            parametersOrder.addParameter(new InteropParameter("operation", (isVirtual)?"setPvvMepm":"setPvvMep"));
            parametersOrder.addParameter(new InteropParameter("language", language));
            // Connection details and, below, the speed table come from currentPvv, the model's
            // copy of the device, not from the clone.
            parametersOrder.addParameter(new InteropParameter("device", currentPvv.getDeviceInformation().connectionEru.eru));
            parametersOrder.addParameter(new InteropParameter("pvv", pvvIdentifier));            
                                   
            if(device.getIdentifier().indexOf("08-PVV-ED")==0) {
                Shared.println(name, currentPvv.getIdentifier() + " - " + command.message.speed + " - "+Serialization.toPrettyString(parametersOrder));
            }
            
            // The body is built from the speed table of currentPvv, so for a virtual the requested
            // speed must be configured on the virtual itself. An unknown speed throws and fails
            // the action.
            byte[] message = getBodyContentMessage(command, currentPvv);                        
            String s = "> ";
            for(int i=0;i<message.length;i++) {
                s += String.format("%02X ",message[i]);
            }                
            if(device.getIdentifier().indexOf("08-PVV-ED")==0) {
                Shared.println(name, s);
            }
            parametersOrder.addBodycontent(message);
            
            InteropResponse response = (InteropResponse) Serialization.invoke("set", parametersOrder, currentPvv.getDeviceInformation().connectionEru.address, currentPvv.getDeviceInformation().connectionEru.port, currentPvv.getDeviceInformation().connectionEru.timeout);
            Object[] lobject = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);
            List<Integer> lbytes = new ArrayList<>();
            for (Object o : lobject) {
                lbytes.add(((Integer) o).intValue());
            }            
            
            
            s = "< ";
            for(int i=0;i<lbytes.size();i++) {
                s += String.format("%02X ",lbytes.get(i));
            }                
            if(device.getIdentifier().indexOf("08-PVV-ED")==0) {
                Shared.println(name, s);
            }          
                        
            // A grouped reply is traced only, so member clones are not updated from it.
            if(!isVirtual) {
                int pvvNumber = lbytes.get(1).intValue();

                if (pvvNumber == currentPvv.getDeviceInformation().connectionEru.pvvNumber) {
                    int[] information = new int[lbytes.size() - 2];
                    for (int i = 2; i < lbytes.size(); i++) {
                        information[i - 2] = lbytes.get(i).intValue();
                    }
                    PvvDgtProtocolAnalyser.analyseResponseEP(currentPvv, deviceclone, information);
                }
            }
            
            // The stamp comes after the send, so a failed send leaves the priority unchanged.
            deviceclone.getDeviceStatus().priority = command.priority;
            deviceclone.getDeviceStatus().timestampOrder = System.currentTimeMillis();

            // Si tiene sincronismo con un lado deberemos hacer la petición al controlador eru adecuado
            if (command.message != null && command.message.synchroActivation == 1) {
                
                if (device.getIdentifier().indexOf("08-PVV-ED")==0) {
                    Shared.println(name, "Send Synchro");
                }
                // The synchro order uses the clone's ERU connection. For a virtual its pvv number
                // is that of the first member in devicesClone, which is not filtered by side or
                // priority.
                InteropParameters parametersSynchro = new InteropParameters();
                parametersSynchro.addParameter(new InteropParameter("operation", "setPvvSincro"));
                parametersSynchro.addParameter(new InteropParameter("language", language));
                parametersSynchro.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));                
                parametersSynchro.addParameter(new InteropParameter("pvv", ""+((isVirtual)?devicesClone.get(0).getDeviceInformation().connectionEru.pvvNumber:deviceclone.getDeviceInformation().connectionEru.pvvNumber)));
                parametersSynchro.addParameter(new InteropParameter("sincro", "1"));                                    
                Serialization.invoke("set", parametersSynchro, deviceclone.getDeviceInformation().connectionEru.address, deviceclone.getDeviceInformation().connectionEru.port, deviceclone.getDeviceInformation().connectionEru.timeout);
                if (device.getIdentifier().indexOf("08-PVV-ED")==0) {
                    Shared.println(name, "Sent Synchro");
                }
            }
            
            if(device.getIdentifier().indexOf("08-PVV-ED")==0) {
                Shared.println(name, "MEP Ok");
            }
                        
            DeviceActionResult actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);

            Shared.model.addAction(action);

            return action;

        } catch (Exception exception) {
            DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }
    }
    
    /**
     * Variant of mep that, for a virtual, first sends setPvvMep to each side member on its own,
     * logging and ignoring member failures, and then sends the grouped order. Its priority check
     * reads the model's priority rather than the clone's. It traces every step without the
     * identifier prefix test.
     */
    private DeviceAction mep2(InteropParameters parameters, PvvCommands command, Pvv deviceclone, List<Pvv> devicesClone) {
        boolean isVirtual = (deviceclone.getDeviceInformation().pvvs != null);
        String language = (String) parameters.getParameterValue("language");
        String username = (String) parameters.getParameterValue("username");

        DeviceAction action = new DeviceAction(deviceclone, parameters, command);
        action.actionName = command.getActionName();
        try {

            // Leemos el dispositivo del modelo
            Pvv currentPvv = (Pvv) Shared.model.getDevice(deviceclone.getIdentifier());
            int currentPriority = currentPvv.getDeviceStatus().priority;
            if (command.priority >= 0 && command.priority < currentPriority) {
                //No hay suficiente prioridad
                return generateInsufficientPriorityAction(action);
            }
            
            String pvvIdentifier = (isVirtual)?getAllPvvsNumbersOfVirtual(devicesClone, command.priority,","):(""+currentPvv.getDeviceInformation().connectionEru.pvvNumber);            
            if(isVirtual && pvvIdentifier.isEmpty()) {
                return generateInsufficientPriorityAction(action);
            }
            
            if(isVirtual) {
                for(Pvv pvvElem:devicesClone) {
                    try {
                        if(!pvvElem.getDeviceInformation().side) {
                            continue;
                        }
                        InteropParameters parametersOrder = new InteropParameters();
                        parametersOrder.addParameter(new InteropParameter("operation", "setPvvMep"));
                        parametersOrder.addParameter(new InteropParameter("language", language));
                        parametersOrder.addParameter(new InteropParameter("device", pvvElem.getDeviceInformation().connectionEru.eru));
                        parametersOrder.addParameter(new InteropParameter("pvv", ""+pvvElem.getDeviceInformation().connectionEru.pvvNumber));                    
                        Shared.println(name, pvvElem.getIdentifier() + " - " + command.message.speed + " - "+Serialization.toPrettyString(parametersOrder));
                        byte[] message = getBodyContentMessage(command,pvvElem);
                        String s = "> ";
                        for(int i=0;i<message.length;i++) {
                            s += String.format("%02X ",message[i]);
                        }
                        Shared.println(name, s);
                        parametersOrder.addBodycontent(message);                    
                        InteropResponse response = (InteropResponse) Serialization.invoke("set", parametersOrder, pvvElem.getDeviceInformation().connectionEru.address, pvvElem.getDeviceInformation().connectionEru.port, pvvElem.getDeviceInformation().connectionEru.timeout);
                        Object[] lobject = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);
                        List<Integer> lbytes = new ArrayList<>();
                        for (Object o : lobject) {
                            lbytes.add(((Integer) o).intValue());
                        }
                        s = "< ";
                        for(int i=0;i<lbytes.size();i++) {
                            s += String.format("%02X ",lbytes.get(i));
                        }                
                        Shared.println(name, s);

                        int pvvNumber = lbytes.get(1).intValue();

                        if (pvvNumber == pvvElem.getDeviceInformation().connectionEru.pvvNumber) {
                            int[] information = new int[lbytes.size() - 2];
                            for (int i = 2; i < lbytes.size(); i++) {
                                information[i - 2] = lbytes.get(i).intValue();
                            }
                            PvvDgtProtocolAnalyser.analyseResponseEP(pvvElem, deviceclone, information);
                            Shared.println(name,pvvElem.getIdentifier() + " - " + command.message.speed + " - Analyzed");
                        }                    
                    } catch(Exception e) {
                        Shared.printstack(name, e);
                    }
                }
            }
            
                    
            InteropParameters parametersOrder = new InteropParameters();
            parametersOrder.addParameter(new InteropParameter("operation", (isVirtual)?"setPvvMepm":"setPvvMep"));
            parametersOrder.addParameter(new InteropParameter("language", language));
            parametersOrder.addParameter(new InteropParameter("device", currentPvv.getDeviceInformation().connectionEru.eru));
            parametersOrder.addParameter(new InteropParameter("pvv", pvvIdentifier));            
                           
            Shared.println(name, currentPvv.getIdentifier() + " - " + Serialization.toPrettyString(parametersOrder));
            byte[] message = getBodyContentMessage(command,currentPvv);

            parametersOrder.addBodycontent(message);
            InteropResponse response = (InteropResponse) Serialization.invoke("set", parametersOrder, currentPvv.getDeviceInformation().connectionEru.address, currentPvv.getDeviceInformation().connectionEru.port, currentPvv.getDeviceInformation().connectionEru.timeout);
            Object[] lobject = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);
            List<Integer> lbytes = new ArrayList<>();
            for (Object o : lobject) {
                lbytes.add(((Integer) o).intValue());
            }            
            
            if(!isVirtual) {
                int pvvNumber = lbytes.get(1).intValue();

                if (pvvNumber == currentPvv.getDeviceInformation().connectionEru.pvvNumber) {
                    int[] information = new int[lbytes.size() - 2];
                    for (int i = 2; i < lbytes.size(); i++) {
                        information[i - 2] = lbytes.get(i).intValue();
                    }
                    PvvDgtProtocolAnalyser.analyseResponseEP(currentPvv, deviceclone, information);
                }
            }
            
            deviceclone.getDeviceStatus().priority = command.priority;
            deviceclone.getDeviceStatus().timestampOrder = System.currentTimeMillis();

            // Si tiene sincronismo con un lado deberemos hacer la petición al controlador eru adecuado
            if (command.message != null && command.message.synchroActivation == 1) {
                Shared.println(name,"Send Synchro");
                InteropParameters parametersSynchro = new InteropParameters();
                parametersSynchro.addParameter(new InteropParameter("operation", "setPvvSincro"));
                parametersSynchro.addParameter(new InteropParameter("language", language));
                parametersSynchro.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));                
                parametersSynchro.addParameter(new InteropParameter("pvv", ""+((isVirtual)?devicesClone.get(0).getDeviceInformation().connectionEru.pvvNumber:deviceclone.getDeviceInformation().connectionEru.pvvNumber)));
                parametersSynchro.addParameter(new InteropParameter("sincro", "1"));                                
                Serialization.invoke("set", parametersSynchro, deviceclone.getDeviceInformation().connectionEru.address, deviceclone.getDeviceInformation().connectionEru.port, deviceclone.getDeviceInformation().connectionEru.timeout);
                Shared.println(name,"Sent Synchro");
            }
            
            Shared.println(name,"MEP2 OK");            
            
            DeviceActionResult actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);

            Shared.model.addAction(action);

            return action;

        } catch (Exception exception) {
            DeviceActionResult actionResult = new DeviceActionResult((byte) 2, exception.getMessage());
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }
    }

    /**
     * Builds the body bytes of a message order. A turn-off command or a speed of 0 yields PVV_OFF
     * alone. Otherwise the body is 13 bytes: PVV_FIX, PVV_TOPOLOGY_5 and IntToAscii(1), then two
     * fixed bytes, the address found for the speed in the device's configuration, and seven flag
     * bytes.
     */
    private byte[] getBodyContentMessage(PvvCommands command,Pvv currentPvv) throws Exception {
        try {            
            // The turnOff test comes first, so a turn-off command needs no message. Every other
            // command must carry one.
            if (command.turnOff == 1 || command.message.speed == 0) {     
                return (new byte[] { PvvDgtConstants.PVV_OFF });
            }
            List<Byte> lresult = new ArrayList<>();            
            lresult.add((byte) PvvDgtConstants.PVV_FIX);
            lresult.add((byte) PvvDgtConstants.PVV_TOPOLOGY_5);
            lresult.add((byte) NumberUtils.IntToAscii(1));
                        
                
            List<Byte> lgraphicA = new ArrayList<>();

            // The speed needs an entry in this device's configuration. Otherwise the exception
            // names the speed and the caller records a failure.
            PvvInformationConfigurationAddressSpeed addressSpeed = currentPvv.getDeviceInformation().configuration.getBySpeed(command.message.speed);
            if (addressSpeed == null) {
                throw new Exception(String.format("Error: Speed '%s' not found", command.message.speed));
            } 
            
            lgraphicA.add((byte) 49);
            lgraphicA.add((byte) 52); 
            lgraphicA.add((byte) addressSpeed.address);  

            // Flags are sent as ASCII 'S' (83, on) or 'N' (78, off)
            if (command.message.synchroActivation== 1) {
                lgraphicA.add((byte) 83);
            } else {
                lgraphicA.add((byte) 78);
            }
            // Flag order after synchro: blinking speed, circle and flashes, then visibility speed,
            // circle and flashes. Blinkings are ints where only 1 means on, while visibilities are
            // booleans.
            lgraphicA.add((byte) ((command.message.blinkings.blinkingSpeed == 1) ? 83 : 78));
            lgraphicA.add((byte) ((command.message.blinkings.blinkingCircle == 1) ? 83 : 78));
            lgraphicA.add((byte) ((command.message.blinkings.blinkingFlashes == 1) ? 83 : 78));
            lgraphicA.add((byte) (command.message.visibilities.visibilitySpeed ? 83 : 78));
            lgraphicA.add((byte) (command.message.visibilities.visibilityCircle ? 83 : 78));
            lgraphicA.add((byte) (command.message.visibilities.visibilityFlashes ? 83 : 78));
           
            lresult.addAll(lgraphicA);

            // Unboxes the list into the array that becomes the order body.
            byte[] aux = new byte[lresult.size()];
            for (int i = 0; i < aux.length; i++) {
                aux[i] = lresult.get(i).byteValue();
            }
            return aux;
        } catch (Exception exception) {
            // Prints the trace and rethrows, so the calling mep or turnOff records the failure as
            // result 2.
            exception.printStackTrace();
            throw exception;
        }
    }
    
    /**
     * Records a refused action with result 2 and the localized insufficient-priority text. No
     * order is sent, and no priority changes.
     */
    private DeviceAction generateInsufficientPriorityAction(DeviceAction action) {
        DeviceActionResult actionResult = new DeviceActionResult((byte) 2,Shared.getMessage("Insufficient priority"));
        action.setResult(actionResult);
        Shared.model.addAction(action);
        return action;
    }

}
