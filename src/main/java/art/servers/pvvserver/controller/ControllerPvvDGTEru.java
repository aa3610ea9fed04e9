/*
 * Runs one polling thread per PVV sign that talks to the sign through an ERU gateway, using
 * `Serialization.invoke` calls to the ERU's address, port and timeout. Each cycle clones the
 * device, then reads alarms, brightness, configuration and status into the clone. If the linked
 * ASF shows state 2, it turns the sign off. It then publishes the clone to the shared model, or
 * marks it offline on failure. Operator commands arrive through `sendCommands`, which applies
 * liberate, turn-off, reset, message and configuration in that order to one clone, subject to a
 * priority check. A single write mutex serialises polling, external updates and commands, so at
 * most one of them works on the device at a time.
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
 * The controller is a thread (`run`, `sleep`, `isInterrupted`) whose `device` and `exit` fields
 * come from `ControllerPvv`.
 */
public class ControllerPvvDGTEru extends ControllerPvv
{
        /**
         * Localised controller label plus the device's `toString`; it is used both as the thread
         * name and as the tag on every trace line.
         */
        private String       name                    = null;
        /**
         * Forces the first online or offline transition to print its message even when the alarm
         * state has not changed, so start-up always logs the sign's initial state.
         */
        private boolean      firstTime               = true;
        /**
         * Write lock shared by `update`, `updateExternal` and `sendCommands`, so a poll never
         * interleaves with a command on the same device.
         */
        private Mutex        mutex                   = new Mutex();
        /**
         * Stays true until the fixed configuration sent by `updateMpp` goes out without an
         * exception on an online cycle; after that it is never sent again.
         */
        private boolean      primeraVezCfg           = true;

        /**
         * Stores the PVV, names the thread and guarantees a non-null status, which later code
         * reads without checks (for example `priority` in the command handlers).
         */
        public ControllerPvvDGTEru(Pvv pvv)
        {
            super(pvv);

            this.device = pvv;
            this.name = Shared.getMessage("Controller pvv dgt eru") + " " + pvv.toString();
            setName(this.name);

            // A status object is created only when the device has none, so an existing status
            // loaded with the device is kept.
            if (device.getDeviceStatus() == null)
            {
                device.status = new PvvStatus();
            }
        }

        /**
         * The polling loop calls `update` once per polling period while the server is enabled, and
         * swallows any exception so the thread keeps running.
         */
        @Override
        public void run()
        {
            // INITIALIZE
            Shared.traceInformation(name, "Starting");

            // The loop stops when the thread is interrupted or `exit` is set, either externally or
            // below when the device disappears from the model.
            while (!isInterrupted() && !exit)
            {
                long startTimestamp = System.currentTimeMillis();

                // UPDATE
                try
                {
                    if (Shared.isServerEnabled())
                    {
                        this.update();
                    }
                }
                catch (Exception ex)
                {
                }

                // WAIT FOR NEXT EXECUTION
                long timetowait = device.getDeviceInformation().polling * 1000 - (System.currentTimeMillis() - startTimestamp);
                // The wait is the polling period minus the time `update` took. For example,
                // polling 5 s and an update of 1200 ms gives 3800 ms. The `min` caps the wait at
                // one full period if the measured elapsed time comes out negative.
                timetowait = Math.min(timetowait, device.getDeviceInformation().polling * 1000);

                // When the update took longer than a period (for example 6000 ms against 5 s), the
                // wait is negative and the loop only pauses 50 ms before polling again.
                if (timetowait > 0)
                {
                    try
                    {
                        sleep(timetowait);
                    }
                    catch (Exception ex)
                    {
                    }
                }
                else
                {
                    try
                    {
                        sleep(50);
                    }
                    catch (Exception ex)
                    {
                    }
                }

                // Removing the device from the shared model ends this thread after its current
                // cycle.
                if (!Shared.model.existsDevice(device.getIdentifier()))
                {
                    exit = true;
                }
            }

            // FINALIZE
            Shared.traceInformation(name, "Finishing");
        }

        /**
         * Accepts only the `priority` and `timestampOrder` of an incoming device for this same
         * identifier. All other fields stay as the controller last read them.
         */
        public void updateExternal(Pvv newDevice) throws Exception
        {
            try
            {
                mutex.lockWrite();

                // A mismatched identifier raises `ServerException`, and the model is left
                // untouched.
                if (!newDevice.getIdentifier().equals(device.getIdentifier()))
                {
                    throw new ServerException("Incorrect device " + newDevice.getIdentifier() + ", expected " + device.getIdentifier());
                }

                // Changes are made on a serialised clone and handed to the model as a replacement,
                // so the live device is never edited field by field.
                Pvv clone = (Pvv) Serialization.clone(device);

                clone.getDeviceStatus().priority = newDevice.getDeviceStatus().priority;
                clone.getDeviceStatus().timestampOrder = newDevice.getDeviceStatus().timestampOrder;

                Shared.model.updateDevice(device, clone);
            }
            catch (Exception ex)
            {
                throw ex;
            }
            finally
            {
                mutex.releaseWrite();
            }
        }

        /**
         * One polling cycle, holding the write lock. The reads are done in this order: alarms,
         * then brightness, then configuration, then status, then the ASF check. Only after all of
         * them is the clone published as online.
         */
        private void update() throws Exception
        {
            mutex.lockWrite();

            Pvv deviceclone = (Pvv) Serialization.clone(device);

            try
            {
                readAlarms(deviceclone);

                // When the alarm read sets `alarm_offline` to a positive value, the remaining
                // reads are skipped and the clone is stored as offline.
                if (deviceclone.getAlarm("alarm_offline") > 0)
                {
                    this.offline(deviceclone);
                    return;
                }

                // Brightness errors are swallowed inside `readCalculatedBrightness`, whereas
                // configuration and status errors propagate to the outer catch and mark the device
                // offline.
                readCalculatedBrightness(deviceclone);

                readConfiguration(deviceclone);

                readStatus(deviceclone);

                checkAsf(deviceclone);

                online(deviceclone);

                try
                {
                    // `updateMpp` runs only after the device has been stored as online. If it
                    // throws, the flag stays true and the configuration is tried again on the next
                    // cycle.
                    if (primeraVezCfg)
                    {
                        this.updateMpp();
                    }

                    primeraVezCfg = false;
                }
                catch (Exception ex)
                {
                }
            }
            catch (Exception ex)
            {
                // Any exception from the reads (network timeout, short response, analyser failure)
                // takes the device offline for this cycle.
                offline(deviceclone);
                return;
            }
            finally
            {
                mutex.releaseWrite();
            }
        }

        /**
         * Stamps `alarm_offline` with the current time on the clone and stores it. The message is
         * printed only when the live device was online (`alarm_offline <= 0`) or on the first
         * cycle.
         */
        private void offline(Pvv deviceclone) throws Exception
        {
            // The check reads the live `device`, not the clone, so it compares against the state
            // published by the previous cycle.
            if (device.alarms.alarm_offline <= 0 || firstTime)
            {
                firstTime = false;
                String message = Shared.getMessage("Pvv offline");
                Shared.println(name, message);
            }
            deviceclone.setAlarm("alarm_offline", System.currentTimeMillis());
            Shared.model.updateDevice(device, deviceclone);
        }

        /**
         * Clears both the offline and invalid alarms and publishes the clone. The message is
         * printed only when the previous cycle had left the device offline, or on the first cycle.
         */
        private void online(Pvv deviceclone) throws Exception
        {
            if (device.alarms.alarm_offline > 0 || firstTime)
            {
                firstTime = false;
                String message = Shared.getMessage("Pvv online");
                Shared.println(name, message);
            }
            deviceclone.setAlarm("alarm_offline", false);
            deviceclone.setAlarm("alarm_invalid", false);
            Shared.model.updateDevice(device, deviceclone);
        }

        /**
         * Sends `getPvvEya` to the ERU and hands the payload to the analyser, which writes the
         * alarm fields on the clone. Any exception is rethrown, so the caller treats it as
         * offline.
         */
        private void readAlarms(Pvv deviceclone) throws Exception
        {
            try
            {
                // OPERATION
                InteropParameters parameters = new InteropParameters();
                parameters.addParameter(new InteropParameter("operation", "getPvvEya"));
                // LANGUAGE
                parameters.addParameter(new InteropParameter("language", "en-GB"));
                // ERU
                parameters.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));
                // PVV
                parameters.addParameter(new InteropParameter("pvv", deviceclone.getDeviceInformation().connectionEru.pvvNumber + ""));

                // INVOKE
                InteropResponse response = (InteropResponse) Serialization.invoke("get", parameters, deviceclone.getDeviceInformation().connectionEru.address, deviceclone.getDeviceInformation().connectionEru.port, deviceclone.getDeviceInformation().connectionEru.timeout);

                // CONVERT ERU ANSWER TO INT BYTES ARRAY
                Object[] lobject = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);

                // Every ERU answer handled here has the same layout. Element 0 is the ERU
                // response, element 1 is the PVV number, and the rest is the payload. A
                // non-integer element fails the `int` cast and throws.
                List<Integer> lbytes = new ArrayList<Integer>();
                for (Object o : lobject)
                {
                    lbytes.add((int) o);
                }

                // ERU RESPONSE
                int responseDevice = lbytes.get(0);
                // PVV NUMBER
                int pvvNumber = lbytes.get(1);

                // IF IT'S THE SAME PVV THEN PARSE THE RESPONSE
                if (pvvNumber == deviceclone.getDeviceInformation().connectionEru.pvvNumber)
                {
                    // The payload is the response without its first two elements. For example, a
                    // response of 7 elements gives a 5-element array. When the PVV number differs,
                    // nothing is parsed and the clone keeps its cloned alarms.
                    int[] information = new int[lbytes.size() - 2];

                    for (int i = 2; i < lbytes.size(); i++)
                    {
                        information[i - 2] = lbytes.get(i);
                    }

                    PvvDgtProtocolAnalyser.analyseResponseEyA(deviceclone, information);
                }
            }
            catch (Exception ex)
            {
                throw ex;
            }

        }

        /**
         * Reads the sign's calculated brightness and stores it on the clone scaled to the client
         * range. The exception is swallowed, so a failed read leaves the cloned value and never
         * takes the device offline.
         */
        private void readCalculatedBrightness(Pvv deviceclone) throws Exception
        {
            try
            {
                // OPERATION
                InteropParameters parameters = new InteropParameters();
                parameters.addParameter(new InteropParameter("operation", "getPvvCalculatedBrightness"));
                // LANGUAGE
                parameters.addParameter(new InteropParameter("language", "en-GB"));
                // ERU
                parameters.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));
                // PVV
                parameters.addParameter(new InteropParameter("pvv", deviceclone.getDeviceInformation().connectionEru.pvvNumber + ""));

                // INVOKE
                InteropResponse response = (InteropResponse) Serialization.invoke("get", parameters, deviceclone.getDeviceInformation().connectionEru.address, deviceclone.getDeviceInformation().connectionEru.port, deviceclone.getDeviceInformation().connectionEru.timeout);

                // CONVERT ERU ANSWER TO INT BYTES ARRAY
                Object[] lobject = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);

                List<Integer> lbytes = new ArrayList<Integer>();
                for (Object o : lobject)
                {
                    lbytes.add((int) o);
                }

                // ERU RESPONSE
                int responseDevice = lbytes.get(0);
                // PVV NUMBER
                int pvvNumber = lbytes.get(1);

                // IF IT'S THE SAME PVV THEN PARSE THE RESPONSE
                if (pvvNumber == deviceclone.getDeviceInformation().connectionEru.pvvNumber)
                {
                    int brightness = lbytes.get(2);

                    // Raw values of 48 or more are shifted down by 48, and lower values are used
                    // as they are. For example, raw 53 becomes 5 and raw 5 stays 5.
                    if (brightness >= 48)
                    {
                        brightness -= 48;
                    }

                    // The adjusted value is converted with 100 and the device's
                    // `maximumBrightnessLevel` as scale arguments. Note that the maximum is read
                    // from the live device, not the clone.
                    deviceclone.getDeviceStatus().calculatedBrightnessLevel = PvvDgtProtocolConstructor.getBrightnessClientLevel(brightness, 100, device.getDeviceInformation().maximumBrightnessLevel);
                }
            }
            catch (Exception ex)
            {
            }
        }

        /**
         * Sends `getPvvPp` and lets the analyser fill the clone's configuration from the payload.
         * Errors are rethrown and lead to offline.
         */
        private void readConfiguration(Pvv deviceclone) throws Exception
        {
            try
            {
                // OPERATION
                InteropParameters parameters = new InteropParameters();
                parameters.addParameter(new InteropParameter("operation", "getPvvPp"));
                // LANGUAGE
                parameters.addParameter(new InteropParameter("language", "en-GB"));
                // ERU
                parameters.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));
                // PVV
                parameters.addParameter(new InteropParameter("pvv", deviceclone.getDeviceInformation().connectionEru.pvvNumber + ""));

                // INVOKE
                InteropResponse response = (InteropResponse) Serialization.invoke("get", parameters, deviceclone.getDeviceInformation().connectionEru.address, deviceclone.getDeviceInformation().connectionEru.port, deviceclone.getDeviceInformation().connectionEru.timeout);

                // CONVERT ERU ANSWER TO INT BYTES ARRAY
                Object[] lobject = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);

                List<Integer> lbytes = new ArrayList<Integer>();
                for (Object o : lobject)
                {
                    lbytes.add((int) o);
                }

                // PVV NUMBER
                int pvvNumber = lbytes.get(1);

                // IF IT'S THE SAME PVV THEN PARSE THE RESPONSE
                if (pvvNumber == deviceclone.getDeviceInformation().connectionEru.pvvNumber)
                {
                    int[] information = new int[lbytes.size() - 2];

                    for (int i = 2; i < lbytes.size(); i++)
                    {
                        information[i - 2] = lbytes.get(i);
                    }

                    PvvDgtProtocolAnalyser.analyseResponsePPDgtEru(deviceclone, information);
                }
            }
            catch (Exception ex)
            {
                throw ex;
            }

        }

        /**
         * Sends `getPvvEp` and parses the status payload. The analyser receives both the live
         * device and the clone, so it can compare the previous state with the new one.
         */
        private void readStatus(Pvv deviceclone) throws Exception
        {
            try
            {
                // OPERATION
                InteropParameters parameters = new InteropParameters();
                parameters.addParameter(new InteropParameter("operation", "getPvvEp"));
                // LANGUAGE
                parameters.addParameter(new InteropParameter("language", "en-GB"));
                // ERU
                parameters.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));
                // PVV
                parameters.addParameter(new InteropParameter("pvv", deviceclone.getDeviceInformation().connectionEru.pvvNumber + ""));

                // INVOKE
                InteropResponse response = (InteropResponse) Serialization.invoke("get", parameters, deviceclone.getDeviceInformation().connectionEru.address, deviceclone.getDeviceInformation().connectionEru.port, deviceclone.getDeviceInformation().connectionEru.timeout);

                // CONVERT ERU ANSWER TO INT BYTES ARRAY
                Object[] lobject = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);

                List<Integer> lbytes = new ArrayList<Integer>();
                for (Object o : lobject)
                {
                    lbytes.add((int) o);
                }

                // PVV NUMBER
                int pvvNumber = lbytes.get(1);

                // IF IT'S THE SAME PVV THEN PARSE THE RESPONSE
                if (pvvNumber == deviceclone.getDeviceInformation().connectionEru.pvvNumber)
                {
                    int[] information = new int[lbytes.size() - 2];

                    for (int i = 2; i < lbytes.size(); i++)
                    {
                        information[i - 2] = lbytes.get(i);
                    }

                    PvvDgtProtocolAnalyser.analyseResponseEP(device, deviceclone, information);
                }
            }
            catch (Exception ex)
            {
                // A stack trace is printed only for the device whose identifier matches
                // `PvvServer.devicelog` (case-insensitive); the exception is always rethrown.
                if (device.getIdentifier().equalsIgnoreCase(PvvServer.devicelog))
                {
                    ex.printStackTrace();
                }

                throw ex;
            }

        }

        /**
         * When the sign has a linked ASF whose status is valid and whose state is 2, it sends a
         * turn-off through `mep` on the clone, as the system user. Errors are only logged, so this
         * check never takes the device offline.
         */
        private void checkAsf(Pvv deviceclone) throws Exception
        {
            try
            {
                if (deviceclone.getDeviceInformation().asf != null)
                {
                    Asf asf = (Asf) Shared.model.getDeviceExternal(deviceclone.getDeviceInformation().asf);

                    // State 2: the Asf is showing a cross
                    if (asf != null && asf.getDeviceStatus().isValid() && asf.getDeviceStatus().state == 2)
                    {
                        // Only `turnOff` is set. `mep` therefore sends the single off byte and
                        // applies its priority check with whatever priority `PvvCommands` defaults
                        // to.
                        PvvCommands command = new PvvCommands();
                        command.turnOff = 1;

                        InteropParameters parameters = new InteropParameters();
                        parameters.addParameter(new InteropParameter("language", "en-GB"));
                        // The localised "system" name fills the `username` parameter that `mep`
                        // reads.
                        parameters.addParameter(new InteropParameter("username", Shared.getMessage("system")));

                        this.mep(parameters, command, deviceclone);
                        Shared.printwarning("checkAsf", "Turn off PVV because its Asf is CROSS");
                    }
                }
            }
            catch (Exception ex)
            {
                Shared.printstack("exception on checkAsf", ex);
            }
        }

        /**
         * Applies one command request to a single clone under the write lock. It returns one
         * `DeviceAction` per requested part and publishes the clone once at the end.
         */
        @Override
        public DeviceAction[] sendCommands(InteropParameters parameters) throws ServerException, SerializationException, Exception
        {
            // The lock is taken before `try`, and the `finally` releases it on every return path.
            mutex.lockWrite();
            try
            {
                List<DeviceAction> result = new ArrayList<DeviceAction>();

                // COMMAND
                PvvCommands pvvCommands = (PvvCommands) parameters.getBodyContentValue(PvvCommands.class);
                // The clone is made after the body is parsed, so a body that fails to parse never
                // reaches the model.
                Shared.println(name, Serialization.toPrettyString(pvvCommands));
                // DEVICE CLONE
                Pvv clone = (Pvv) Serialization.clone(device);

                // LIBERATION
                if (pvvCommands.liberate == 1)
                {
                    // Liberation is handled first. It resets the clone's priority to -1, so any
                    // turn-off, reset or message in the same request then passes the priority
                    // check.
                    PvvCommands command = new PvvCommands();
                    command.liberate = pvvCommands.liberate;

                    result.add(this.liberate(parameters, command, clone));
                }

                // ORDER
                if (pvvCommands.turnOff == 1)
                {
                    // Each successful action overwrites the clone's priority with its own. For
                    // example, a turn-off at priority 2 followed by a message at priority 2
                    // passes, because 2 < 2 is false.
                    PvvCommands command = new PvvCommands();
                    command.priority = pvvCommands.priority;
                    command.turnOff = pvvCommands.turnOff;

                    result.add(this.mep(parameters, command, clone));
                }

                // RESET
                if (pvvCommands.reset == 1)
                {
                    // Reset carries only the priority and the reset flag into its own command
                    // object.
                    PvvCommands command = new PvvCommands();
                    command.priority = pvvCommands.priority;
                    command.reset = pvvCommands.reset;

                    result.add(this.reset(parameters, command, clone));
                }

                // MESSAGE
                if (pvvCommands.message != null)
                {
                    // MEP COMMAND
                    PvvCommands commandMep = new PvvCommands();
                    // A fresh message command is built from the request, so that defaults can be
                    // filled in without the sign seeing fields that are not part of a message.
                    commandMep.priority = pvvCommands.priority;

                    commandMep.message = new PvvCommandsMessage();

                    // A negative timeout in the request leaves the timeout at the default of the
                    // new message object.
                    if (pvvCommands.message.timeout >= 0)
                    {
                        commandMep.message.timeout = pvvCommands.message.timeout;
                    }
                    commandMep.message.speed = pvvCommands.message.speed;
                    commandMep.message.synchroActivation = pvvCommands.message.synchroActivation;

                    // Missing blinkings are filled into the request from the device's current
                    // status (true becomes 1, false becomes 0), so a message without blinkings
                    // keeps the sign's present blinking.
                    if (pvvCommands.message.blinkings == null)
                    {
                        pvvCommands.message.blinkings = new PvvCommandsMessageBlinkings();
                        pvvCommands.message.blinkings.blinkingCircle = device.getDeviceStatus().blinkingCircle ? 1 : 0;
                        pvvCommands.message.blinkings.blinkingFlashes = device.getDeviceStatus().blinkingFlashes ? 1 : 0;
                        pvvCommands.message.blinkings.blinkingSpeed = device.getDeviceStatus().blinkingSpeed ? 1 : 0;
                    }

                    commandMep.message.blinkings = new PvvCommandsMessageBlinkings();

                    // Each blinking flag is copied only when it is 0 or more. A value of -1 keeps
                    // the default of the new `PvvCommandsMessageBlinkings`.
                    if (pvvCommands.message.blinkings.blinkingCircle > -1)
                    {
                        commandMep.message.blinkings.blinkingCircle = pvvCommands.message.blinkings.blinkingCircle;
                    }
                    if (pvvCommands.message.blinkings.blinkingFlashes > -1)
                    {
                        commandMep.message.blinkings.blinkingFlashes = pvvCommands.message.blinkings.blinkingFlashes;
                    }
                    if (pvvCommands.message.blinkings.blinkingSpeed > -1)
                    {
                        commandMep.message.blinkings.blinkingSpeed = pvvCommands.message.blinkings.blinkingSpeed;
                    }

                    // Missing visibilities are likewise taken from the current status. All three
                    // visibilities are then always copied, because they are booleans with no
                    // "unset" value.
                    if (pvvCommands.message.visibilities == null)
                    {
                        pvvCommands.message.visibilities = new PvvCommandsMessageVisibilities();
                        pvvCommands.message.visibilities.visibilityCircle = device.getDeviceStatus().visibilityCircle;
                        pvvCommands.message.visibilities.visibilityFlashes = device.getDeviceStatus().visibilityFlashes;
                        pvvCommands.message.visibilities.visibilitySpeed = device.getDeviceStatus().visibilitySpeed;
                    }

                    commandMep.message.visibilities = new PvvCommandsMessageVisibilities();
                    commandMep.message.visibilities.visibilityCircle = pvvCommands.message.visibilities.visibilityCircle;
                    commandMep.message.visibilities.visibilityFlashes = pvvCommands.message.visibilities.visibilityFlashes;
                    commandMep.message.visibilities.visibilitySpeed = pvvCommands.message.visibilities.visibilitySpeed;

                    result.add(this.mep(parameters, commandMep, clone));
                }

                // CONFIGURATION
                if (pvvCommands.configuration != null)
                {
                    // MPP COMMAND BASED ON MPP COMMAND ORIGINAL
                    PvvCommands commandMppConfiguration = new PvvCommands();
                    // Configuration is forwarded as it is, together with the request priority, to
                    // `mpp`.
                    commandMppConfiguration.priority = pvvCommands.priority;
                    commandMppConfiguration.configuration = pvvCommands.configuration;

                    result.add(this.mpp(parameters, commandMppConfiguration, clone));
                }

                // update model
                Shared.model.updateDevice(device, clone);

                return result.toArray(new DeviceAction[result.size()]);
            }
            catch (Exception ex)
            {
                Shared.printstack(name, ex);

                // An exception from parsing, cloning or publishing is logged and turned into the
                // error response built by `responseError`. In that case the clone is not
                // published.
                return art.servers.pvvserver.Shared.responseError(device, parameters, ex);
            }
            finally
            {
                mutex.releaseWrite();
            }
        }

        /**
         * Sends a fixed start-up configuration to the sign with the `ca-ES` language. The reply is
         * parsed straight into the live device, not into a clone.
         */
        private void updateMpp() throws Exception
        {
            try
            {
                PvvCommandsConfiguration pvvCommandsConfiguration = new PvvCommandsConfiguration();

                // OPERATION
                InteropParameters parametersOrder = new InteropParameters();
                parametersOrder.addParameter(new InteropParameter("operation", "setPvvMpp"));
                // LANGUAGE
                parametersOrder.addParameter(new InteropParameter("language", "ca-ES"));
                // ERU
                parametersOrder.addParameter(new InteropParameter("device", device.getDeviceInformation().connectionEru.eru));
                // PVV
                parametersOrder.addParameter(new InteropParameter("pvv", device.getDeviceInformation().connectionEru.pvvNumber + ""));

                // Fixed values: blink on 500, blink off 500, brightness 65, brightness control 2.
                // `mpp` uses the same 500 and 65 as its fallbacks.
                int blinkon = 500;
                int blinkoff = 500;

                int brightness = 65;

                // PVV parameters
                pvvCommandsConfiguration.blinkOn = blinkon;
                pvvCommandsConfiguration.blinkOff = blinkoff;
                pvvCommandsConfiguration.brightness = brightness;
                pvvCommandsConfiguration.brightnessControl = 2;

                // Flash timings are multiplied by 10, the same scale `mpp` applies to configured
                // seconds. For example, 2.0 gives 20 and 1.0 gives 10.
                pvvCommandsConfiguration.flashPeriod = 2.0f * 10.0f;
                pvvCommandsConfiguration.flashStopTime = 1.0f * 10.0f;
                pvvCommandsConfiguration.flashesOnPercentage = 70;
                pvvCommandsConfiguration.flashesxPeriod = 10;

                parametersOrder.addBodycontent(pvvCommandsConfiguration);

                // INVOKE
                InteropResponse response = (InteropResponse) Serialization.invoke("set", parametersOrder, device.getDeviceInformation().connectionEru.address, device.getDeviceInformation().connectionEru.port, device.getDeviceInformation().connectionEru.timeout);

                // CONVERT ERU ANSWER TO INT BYTES ARRAY
                Object[] lobject = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);

                List<Integer> lbytes = new ArrayList<Integer>();
                for (Object o : lobject)
                {
                    lbytes.add((int) o);
                }

                // PVV NUMBER
                int pvvNumber = lbytes.get(1);

                // IF IT'S THE SAME PVV THEN PARSE THE RESPONSE
                if (pvvNumber == device.getDeviceInformation().connectionEru.pvvNumber)
                {
                    int[] information = new int[lbytes.size() - 2];

                    for (int i = 2; i < lbytes.size(); i++)
                    {
                        information[i - 2] = lbytes.get(i);
                    }

                    // The analyser writes into `device` directly, outside the clone that `update`
                    // publishes afterwards.
                    PvvDgtProtocolAnalyser.analyseResponsePPDgtEru(device, information);
                }
            }
            catch (Exception ex)
            {
                throw ex;
            }
        }

        // ****************************************************
        // MPP
        // ****************************************************
        private DeviceAction mpp(InteropParameters parameters, PvvCommands command, Pvv deviceclone)
        {
            // Builds and sends a `setPvvMpp` configuration. Each field is taken from the command
            // when the command sets it, otherwise from the clone's current configuration. On
            // success the clone takes the command's priority. Unlike the other handlers, the
            // `DeviceAction` is built on the clone.
            Shared.println(name, "1.MPP: " + command.configuration);

            String language = (String) parameters.getParameterValue("language");

            DeviceAction action = new DeviceAction(deviceclone, parameters, command);
            action.actionName = command.getActionName();

            try
            {
                // The command is refused only when its priority is 0 or more and lower than the
                // current one. For example, current 3 and command 2 is refused, while command -1
                // always passes.
                int currentPriority = deviceclone.getDeviceStatus().priority;

                // IF PRIORITY ACTIVATED AND PRIORITY INSUFFICIENT THEN SHOW ERROR
                if (command.priority >= 0 && command.priority < currentPriority)
                {
                    DeviceActionResult actionResult = new DeviceActionResult((byte) 2, Shared.getMessage("Insufficient priority"));
                    action.setResult(actionResult);
                    Shared.model.addAction(action);
                    return action;
                }

                PvvCommandsConfiguration pvvCommandsConfiguration = new PvvCommandsConfiguration();

                // OPERATION
                InteropParameters parametersOrder = new InteropParameters();
                parametersOrder.addParameter(new InteropParameter("operation", "setPvvMpp"));
                // LANGUAGE
                parametersOrder.addParameter(new InteropParameter("language", language));
                // ERU
                parametersOrder.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));
                // PVV
                parametersOrder.addParameter(new InteropParameter("pvv", deviceclone.getDeviceInformation().connectionEru.pvvNumber + ""));

                // -1 marks "no brightness chosen". When `brightnessMode` is not 1, the clone's
                // current `brightnessLevel` is used as the starting value.
                int brightness = -1;

                if (deviceclone.getDeviceConfiguration().brightnessMode != 1)
                {
                    brightness = deviceclone.getDeviceStatus().brightnessLevel;
                }

                // -2 in the command means "leave brightness alone". Any other value replaces the
                // brightness and also sets `brightnessControl`, which otherwise stays at the new
                // object's default.
                if (command.configuration.brightness != -2)
                {
                    brightness = command.configuration.brightness;

                    pvvCommandsConfiguration.brightnessControl = command.configuration.brightnessControl;
                }

                // Blink times are held in seconds and sent in milliseconds. For example, 0.5
                // becomes 500, and 0.75 becomes 750 after `Math.round`.
                int blinkon = Math.round(deviceclone.getDeviceConfiguration().blinkOn * 1000);
                if (command.configuration.blinkOn > -1)
                {
                    blinkon = Math.round(command.configuration.blinkOn * 1000);
                }

                int blinkoff = Math.round(deviceclone.getDeviceConfiguration().blinkOff * 1000);
                if (command.configuration.blinkOff > -1)
                {
                    blinkoff = Math.round(command.configuration.blinkOff * 1000);
                }

                // A blink time that rounds to 0 is replaced by 500 ms, so the sign never receives
                // a zero on or off time.
                if (blinkon == 0)
                {
                    blinkon = 500;
                }
                if (blinkoff == 0)
                {
                    blinkoff = 500;
                }
                // Brightness still at -1 is sent as the fixed level 65. Any other level is
                // converted by `getBrightnessDGTLevel` using the sign's maximum brightness level.
                if (brightness == -1)
                {
                    brightness = 65;
                }

                else
                {
                    brightness = PvvDgtProtocolConstructor.getBrightnessDGTLevel(brightness, deviceclone.getDeviceInformation().maximumBrightnessLevel);
                }

                // PVV parameters
                pvvCommandsConfiguration.blinkOn = blinkon;
                pvvCommandsConfiguration.blinkOff = blinkoff;
                pvvCommandsConfiguration.brightness = brightness;

                // The flash period and stop time are sent as tenths: a value of 1.5 goes out as
                // 15. Command values of -1 or lower keep the configured value.
                pvvCommandsConfiguration.flashPeriod = deviceclone.getDeviceConfiguration().flashPeriod * 10.0f;
                if (command.configuration.flashPeriod > -1)
                {
                    pvvCommandsConfiguration.flashPeriod = command.configuration.flashPeriod * 10.0f;
                }

                pvvCommandsConfiguration.flashStopTime = deviceclone.getDeviceConfiguration().flashStopTime * 10.0f;
                if (command.configuration.flashStopTime > -1)
                {
                    pvvCommandsConfiguration.flashStopTime = command.configuration.flashStopTime * 10.0f;
                }

                pvvCommandsConfiguration.flashesOnPercentage = deviceclone.getDeviceConfiguration().flashesOnPercentage;
                if (command.configuration.flashesOnPercentage > -1)
                {
                    pvvCommandsConfiguration.flashesOnPercentage = command.configuration.flashesOnPercentage;
                }

                pvvCommandsConfiguration.flashesxPeriod = deviceclone.getDeviceConfiguration().flashesxPeriod;
                if (command.configuration.flashesxPeriod > -1)
                {
                    pvvCommandsConfiguration.flashesxPeriod = command.configuration.flashesxPeriod;
                }

                Shared.println(name, "1.Configuration Body: " + Serialization.toPrettyString(pvvCommandsConfiguration));

                parametersOrder.addBodycontent(pvvCommandsConfiguration);

                Shared.println(name, "2.Configuration Body: " + Serialization.toPrettyString(pvvCommandsConfiguration));

                // INVOKE
                InteropResponse response = (InteropResponse) Serialization.invoke("set", parametersOrder, deviceclone.getDeviceInformation().connectionEru.address, deviceclone.getDeviceInformation().connectionEru.port, deviceclone.getDeviceInformation().connectionEru.timeout);

                // CONVERT ERU ANSWER TO INT BYTES ARRAY
                Object[] lobject = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);

                List<Integer> lbytes = new ArrayList<Integer>();
                for (Object o : lobject)
                {
                    lbytes.add((int) o);
                }

                // PVV NUMBER
                int pvvNumber = lbytes.get(1);

                // IF IT'S THE SAME PVV THEN PARSE THE RESPONSE
                if (pvvNumber == deviceclone.getDeviceInformation().connectionEru.pvvNumber)
                {
                    int[] information = new int[lbytes.size() - 2];

                    for (int i = 2; i < lbytes.size(); i++)
                    {
                        information[i - 2] = lbytes.get(i);
                    }

                    PvvDgtProtocolAnalyser.analyseResponsePPDgtEru(deviceclone, information);
                }

                // The priority and order time are set only after the ERU call returned and its
                // reply was parsed. A failure leaves them unchanged.
                deviceclone.getDeviceStatus().priority = command.priority;
                deviceclone.getDeviceStatus().timestampOrder = System.currentTimeMillis();

                DeviceActionResult actionResult = new DeviceActionResult((byte) 1);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                return action;
            }
            catch (Exception ex)
            {
                // Any exception, including a short or malformed reply, produces result 2 with the
                // exception message, and the action is still recorded in the model.
                DeviceActionResult actionResult = new DeviceActionResult((byte) 2, ex.getMessage());
                action.setResult(actionResult);
                Shared.model.addAction(action);
                return action;
            }
        }

        // ****************************************************
        // RESET
        // ****************************************************
        private DeviceAction reset(InteropParameters parameters, PvvCommands command, Pvv deviceclone)
        {
            // Sends `setPvvReset` after the same priority check as the other handlers. Success
            // here depends only on the invoke and the conversion of its reply completing without
            // an exception.
            String language = (String) parameters.getParameterValue("language");

            // The action and the ERU parameters use the live device, while the priority check and
            // the priority update use the clone.
            DeviceAction action = new DeviceAction(device, parameters, command);
            action.actionName = command.getActionName();

            try
            {
                int currentPriority = deviceclone.getDeviceStatus().priority;

                // IF PRIORITY ACTIVATED AND PRIORITY INSUFFICIENT THEN SHOW ERROR
                if (command.priority >= 0 && command.priority < currentPriority)
                {
                    DeviceActionResult actionResult = new DeviceActionResult((byte) 2, Shared.getMessage("Insufficient priority"));
                    action.setResult(actionResult);
                    Shared.model.addAction(action);
                    return action;
                }

                // OPERATION
                InteropParameters parametersOrder = new InteropParameters();
                // Reset carries no body; the ERU and PVV number select the sign.
                parametersOrder.addParameter(new InteropParameter("operation", "setPvvReset"));
                // LANGUAGE
                parametersOrder.addParameter(new InteropParameter("language", language));
                // ERU
                parametersOrder.addParameter(new InteropParameter("device", device.getDeviceInformation().connectionEru.eru));
                // PVV
                parametersOrder.addParameter(new InteropParameter("pvv", device.getDeviceInformation().connectionEru.pvvNumber + ""));

                // INVOKE
                InteropResponse response = (InteropResponse) Serialization.invoke("set", parametersOrder, device.getDeviceInformation().connectionEru.address, device.getDeviceInformation().connectionEru.port, device.getDeviceInformation().connectionEru.timeout);

                // CONVERT ERU ANSWER TO INT BYTES ARRAY
                Object[] lobject = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);

                List<Integer> lbytes = new ArrayList<Integer>();
                for (Object o : lobject)
                {
                    lbytes.add((int) o);
                }

                // A successful reset takes over the command's priority, so a later lower-priority
                // command is refused.
                deviceclone.getDeviceStatus().priority = command.priority;
                deviceclone.getDeviceStatus().timestampOrder = System.currentTimeMillis();

                DeviceActionResult actionResult = new DeviceActionResult((byte) 1);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                return action;
            }
            catch (Exception ex)
            {
                DeviceActionResult actionResult = new DeviceActionResult((byte) 2, ex.getMessage());
                action.setResult(actionResult);
                Shared.model.addAction(action);
                return action;
            }
        }

        // ****************************************************
        // LIBERATE
        // ****************************************************
        private DeviceAction liberate(InteropParameters parameters, PvvCommands command, Pvv deviceclone)
        {
            // Releases the sign by setting the clone's priority to -1. This makes the check in
            // `mep`, `mpp` and `reset` pass for any later command. No ERU call is made.
            String language = (String) parameters.getParameterValue("language");

            DeviceAction action = new DeviceAction(device, parameters, command);
            action.actionName = command.getActionName();

            try
            {
                // With -1 stored, `command.priority < currentPriority` can hold only for
                // priorities below -1, and those already fail the `>= 0` test.
                deviceclone.getDeviceStatus().priority = -1;

                DeviceActionResult actionResult = new DeviceActionResult((byte) 1);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                return action;
            }
            catch (Exception ex)
            {
                DeviceActionResult actionResult = new DeviceActionResult((byte) 2, ex.getMessage());
                action.setResult(actionResult);
                Shared.model.addAction(action);
                return action;
            }
        }

        // ****************************************************
        // MEP
        // ****************************************************
        private DeviceAction mep(InteropParameters parameters, PvvCommands command, Pvv deviceclone)
        {
            // Sends a `setPvvMep` message or turn-off, parses the status reply into the clone,
            // stamps the priority, and optionally sends `setPvvSincro`. Both operator commands and
            // the ASF check use it.
            String language = (String) parameters.getParameterValue("language");
            String username = (String) parameters.getParameterValue("username");

            DeviceAction action = new DeviceAction(device, parameters, command);
            action.actionName = command.getActionName();

            try
            {
                int currentPriority = deviceclone.getDeviceStatus().priority;

                // IF PRIORITY ACTIVATED AND PRIORITY INSUFFICIENT THEN SHOW ERROR
                if (command.priority >= 0 && command.priority < currentPriority)
                {
                    DeviceActionResult actionResult = new DeviceActionResult((byte) 2, Shared.getMessage("Insufficient priority"));
                    action.setResult(actionResult);
                    Shared.model.addAction(action);
                    return action;
                }

                // OPERATION
                InteropParameters parametersOrder = new InteropParameters();
                parametersOrder.addParameter(new InteropParameter("operation", "setPvvMep"));
                // LANGUAGE
                parametersOrder.addParameter(new InteropParameter("language", language));
                // ERU
                parametersOrder.addParameter(new InteropParameter("device", device.getDeviceInformation().connectionEru.eru));
                // PVV
                parametersOrder.addParameter(new InteropParameter("pvv", device.getDeviceInformation().connectionEru.pvvNumber + ""));

                // The body is built before the call. An unknown speed throws there, and the action
                // fails with that message without contacting the ERU.
                byte[] message = getBodyContentMessage(command);
                parametersOrder.addBodycontent(message);

                // INVOKE
                InteropResponse response = (InteropResponse) Serialization.invoke("set", parametersOrder, deviceclone.getDeviceInformation().connectionEru.address, deviceclone.getDeviceInformation().connectionEru.port, deviceclone.getDeviceInformation().connectionEru.timeout);

                // CONVERT ERU ANSWER TO INT BYTES ARRAY
                Object[] lobject = Arrays.copyOf(response.getValue(), response.getValue().length, Object[].class);

                List<Integer> lbytes = new ArrayList<Integer>();
                for (Object o : lobject)
                {
                    lbytes.add((int) o);
                }

                // PVV NUMBER
                int pvvNumber = lbytes.get(1);

                // IF IT'S THE SAME PVV THEN PARSE THE RESPONSE
                if (pvvNumber == deviceclone.getDeviceInformation().connectionEru.pvvNumber)
                {
                    int[] information = new int[lbytes.size() - 2];

                    for (int i = 2; i < lbytes.size(); i++)
                    {
                        information[i - 2] = lbytes.get(i);
                    }

                    // The reply is parsed with the same status analyser as `readStatus`, so the
                    // clone reflects what the sign reports after the message.
                    PvvDgtProtocolAnalyser.analyseResponseEP(device, deviceclone, information);
                }

                // The priority is set before the synchro call. If the synchro call throws, the
                // action is still reported as failed, even though the message was already sent and
                // the clone already carries the new priority.
                deviceclone.getDeviceStatus().priority = command.priority;
                deviceclone.getDeviceStatus().timestampOrder = System.currentTimeMillis();

                // The synchro request goes out only for a message whose `synchroActivation` is 1,
                // with `sincro` fixed to "1".
                if (command.message != null && command.message.synchroActivation == 1)
                {
                    // OPERATION
                    InteropParameters parametersSynchro = new InteropParameters();
                    parametersSynchro.addParameter(new InteropParameter("operation", "setPvvSincro"));
                    // LANGUAGE
                    parametersSynchro.addParameter(new InteropParameter("language", language));
                    // ERU
                    parametersSynchro.addParameter(new InteropParameter("device", deviceclone.getDeviceInformation().connectionEru.eru));
                    // PVV
                    parametersSynchro.addParameter(new InteropParameter("pvv", deviceclone.getDeviceInformation().connectionEru.pvvNumber + ""));

                    parametersSynchro.addParameter(new InteropParameter("sincro", 1 + ""));

                    // The result is not used
                    // INVOKE
                    Serialization.invoke("set", parametersSynchro, deviceclone.getDeviceInformation().connectionEru.address, deviceclone.getDeviceInformation().connectionEru.port, deviceclone.getDeviceInformation().connectionEru.timeout);
                }

                DeviceActionResult actionResult = new DeviceActionResult((byte) 1);
                action.setResult(actionResult);
                Shared.model.addAction(action);
                return action;
            }
            catch (Exception ex)
            {
                // Failures from building the body, either ERU call or parsing all end here, as
                // result 2 with the exception message.
                DeviceActionResult actionResult = new DeviceActionResult((byte) 2, ex.getMessage());
                action.setResult(actionResult);
                Shared.model.addAction(action);
                return action;
            }
        }

        /**
         * Builds the byte body for a message command. It returns the single `PVV_OFF` byte for a
         * turn-off or speed 0. Otherwise it builds a 13-byte frame: 3 header bytes, then '1', '4',
         * the address for the speed, the synchro flag, three blinking flags and three visibility
         * flags.
         */
        private byte[] getBodyContentMessage(PvvCommands command) throws Exception
        {
            try
            {
                // Turn-off is tested first, so a turn-off command with no message never reaches
                // `command.message`. A message at speed 0 is sent as off too.
                if ((command.turnOff == 1) || (command.message.speed == 0))
                {
                    return new byte[] { PvvDgtConstants.PVV_OFF };
                }
                else
                {
                    // The speed is looked up in the device's configured speed table, and the
                    // entry's `address` becomes the third byte of the text part.
                    PvvInformationConfigurationAddressSpeed addressSpeed = this.device.getDeviceInformation().configuration.getBySpeed(command.message.speed);

                    if (addressSpeed == null)
                    {
                        throw new Exception(String.format("Error: Speed '%s' not found", command.message.speed));
                    }

                    // RESULT
                    List<Byte> lresult = new ArrayList<Byte>();

                    // SYNCHRONIZATION
                    lresult.add((byte) PvvDgtConstants.PVV_FIX);
                    // The header is `PVV_FIX`, `PVV_TOPOLOGY_5` and the value 1 converted by
                    // `NumberUtils.IntToAscii`.
                    lresult.add((byte) PvvDgtConstants.PVV_TOPOLOGY_5);
                    lresult.add((byte) NumberUtils.IntToAscii(1));

                    // NEXT TEXT
                    List<Byte> lgraphicA = new ArrayList<Byte>();
                    // Every flag after the address is written as 'S' or 'N'. For example, synchro
                    // 0, blinking speed only, and all visibilities true give N, S, N, N, S, S, S.
                    lgraphicA.add((byte) '1');
                    lgraphicA.add((byte) '4');
                    lgraphicA.add((byte) addressSpeed.address);

                    // SYNCHRO PATTERN

                    if (command.message.synchroActivation == 1)
                    {
                        // Synchro is 'S' only for `synchroActivation` equal to 1, and any other
                        // value gives 'N'. The blinkings below follow the same rule, while the
                        // visibilities use their boolean values.
                        lgraphicA.add((byte) 'S');
                    }
                    else
                    {
                        lgraphicA.add((byte) 'N');
                    }

                    // BLINK, CIRCLE, FLASHES

                    lgraphicA.add((byte) (command.message.blinkings.blinkingSpeed == 1 ? 'S' : 'N'));
                    lgraphicA.add((byte) (command.message.blinkings.blinkingCircle == 1 ? 'S' : 'N'));
                    lgraphicA.add((byte) (command.message.blinkings.blinkingFlashes == 1 ? 'S' : 'N'));

                    lgraphicA.add((byte) (command.message.visibilities.visibilitySpeed ? 'S' : 'N'));
                    lgraphicA.add((byte) (command.message.visibilities.visibilityCircle ? 'S' : 'N'));
                    lgraphicA.add((byte) (command.message.visibilities.visibilityFlashes ? 'S' : 'N'));

                    // ADD ALL COMMANDS
                    lresult.addAll(lgraphicA);

                    // TRANSFORM TO ARRAY
                    byte[] aux = new byte[lresult.size()];

                    // The `List<Byte>` is copied element by element into a primitive array,
                    // because the body content is sent as `byte[]`.
                    for (int i = 0; i < aux.length; i++)
                    {
                        aux[i] = lresult.get(i);
                    }

                    // RETURN
                    return aux;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();

                throw ex;
            }
        }
}
