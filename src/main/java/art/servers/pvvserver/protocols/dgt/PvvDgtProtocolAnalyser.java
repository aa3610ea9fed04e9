/*
 * Decodes the payloads of panel responses into the Pvv device model. analyseResponseEyA turns the
 * status reply into a brightness level and alarm flags. analyseResponsePPDgtEru and
 * analyseResponsePP2 rebuild the configuration from two different payload layouts.
 * analyseResponseEP reads the displayed scenario into the deviceclone copy. When that scenario
 * cannot be resolved to a known speed, offline stamps the offline alarm on the clone and passes
 * both objects to Shared.model.updateDevice. Every method reads fixed or counted positions from
 * information, so a payload that is too short ends in an ArrayIndexOutOfBoundsException thrown to
 * the caller.
 */
package art.servers.pvvserver.protocols.dgt;

import art.library.model.devices.vms.pvv.Pvv;
import art.library.model.devices.vms.pvv.PvvConfiguration;
import art.library.model.devices.vms.pvv.PvvStatus;
import art.library.model.devices.vms.pvv.information.PvvInformationConfigurationAddressSpeed;
import art.library.utils.common.NumberUtils;
import art.servers.Shared;

public class PvvDgtProtocolAnalyser {

    /**
     * Expects at least seven values: the general status, the brightness, a technology value and
     * then four alarm bitmask bytes.
     */
    public static void analyseResponseEyA(Pvv device, int[] information) throws Exception {
        int status = information[0];
        int brightness = information[1];
        int technology = information[2];
        int activeAlarms1 = information[3];
        int activeAlarms2 = information[4];
        int activeAlarms3 = information[5];
        int activeAlarms4 = information[6];

        // Brightness may arrive as an ASCII digit; values from 48 up are shifted down, e.g. '5'
        // (53) becomes 5. It is then scaled to 0 to 100 against maximumBrightnessLevel: with a
        // maximum of 8, the value 5 gives round(62.5) = 63.
        if (brightness >= 48) {
            brightness -= 48;
        }
        device.getDeviceStatus().brightnessLevel = PvvDgtProtocolConstructor.getBrightnessClientLevel(
                brightness, 100, device.getDeviceInformation().maximumBrightnessLevel);

		// Estado general en el que se encuentra el equipo.
		if ((status & 1) != 0) { // Equipo en alarma.
			device.setAlarm("alarm_offline", false);
			device.setAlarm("alarm_abnormal_state", false);
		}
		// The status bits are tested in order and later ones overwrite earlier ones, so with bits
		// 2 and 4 both set the result is abnormal state only. When none of the three bits is set,
		// both alarms keep their previous values.
		if ((status & 2) != 0) { // Equipo desconectado del sistema.
			device.setAlarm("alarm_offline", true);
			device.setAlarm("alarm_abnormal_state", false);
		}
		if ((status & 4) != 0) { // Equipo en estado anormal.
			device.setAlarm("alarm_offline", false);
			device.setAlarm("alarm_abnormal_state", true);
		}
		
		// Tipo de alarmas en el panel.
		device.setAlarm("alarm_open_door", (activeAlarms1 & 1) != 0);
		// Each alarm below is written on every call, so a cleared bit also clears its alarm.
		device.setAlarm("alarm_configuration", (activeAlarms1 & 2) != 0);
		device.setAlarm("alarm_terminal", (activeAlarms1 & 4) != 0);
		device.setAlarm("alarm_ventilation_on", (activeAlarms1 & 8) != 0);
		device.setAlarm("alarm_ventilation_failure", (activeAlarms1 & 16) != 0);
		device.setAlarm("alarm_hardware_error", (activeAlarms1 & 32) != 0);
		device.setAlarm("alarm_temperature_high", (activeAlarms1 & 128) != 0);
        
        device.setAlarm("alarm_temperature_exceeded", (activeAlarms2 & 1) != 0);
        device.setAlarm("alarm_mains_voltage_error", (activeAlarms2 & 2) != 0);
        device.setAlarm("alarm_batteries_degraded", (activeAlarms2 & 4) != 0);
        device.setAlarm("alarm_power_stopped", (activeAlarms2 & 8) != 0);
        device.setAlarm("alarm_batteries_low", (activeAlarms2 & 16) != 0);
        device.setAlarm("alarm_batteries_disconnected", (activeAlarms2 & 32) != 0);
        device.setAlarm("alarm_heating_on", (activeAlarms2 & 64) != 0);
        device.setAlarm("alarm_batteries_not_totally_charged", (activeAlarms2 & 128) != 0);
        
        device.setAlarm("alarm_red_power_failure", (activeAlarms3 & 1) != 0);
        device.setAlarm("alarm_green_power_failure", (activeAlarms3 & 2) != 0);
        device.setAlarm("alarm_blue_power_failure", (activeAlarms3 & 4) != 0);
        device.setAlarm("alarm_yellow_power_failure", (activeAlarms3 & 8) != 0);
        device.setAlarm("alarm_white_power_failure", (activeAlarms3 & 16) != 0);
        device.setAlarm("alarm_led_failure", (activeAlarms3 & 32) != 0);
        
        device.setAlarm("alarm_power_failure", (activeAlarms4 & 1) != 0);
        device.setAlarm("alarm_photocell_failure", (activeAlarms4 & 8) != 0);
        device.setAlarm("alarm_power_contactor_failure", (activeAlarms4 & 16) != 0);
        device.setAlarm("alarm_start_delay_condensation", (activeAlarms4 & 32) != 0);
        device.setAlarm("alarm_humidity_sensor_failure", (activeAlarms4 & 64) != 0);
    }

    /**
     * The payload is a count followed by that many parameters, each a type value and then a
     * type-specific number of values. pointer walks them in sequence, so every case must consume
     * exactly its own values to keep the next type aligned. A type not listed here consumes only
     * its type value.
     */
    public static void analyseResponsePPDgtEru(Pvv device, int[] information) throws Exception {
        device.configuration = new PvvConfiguration();

        // Guardamos el numero de parametros.
        int numeroParametros = information[0];
        int pointer = 1;
        for (int i = 0; i < numeroParametros; i++) {
            // Guardamos el tipo de parametro.
            int tipoParametro = information[pointer++];
            switch (tipoParametro) {
                case PvvDgtConstants.PVV_BRIGHTNESS_PARAMETER:
                    int brightness = information[pointer++];
                    // 65 is ASCII 'A' and selects automatic mode 1; any other value selects manual
                    // mode 2.
                    if (brightness == 65) {
                        device.getDeviceConfiguration().brightnessMode = 1; //Automatico Vms.
                    } else {
                        device.getDeviceConfiguration().brightnessMode = 2; //Manual Vms.
                    }
                    break;
                case PvvDgtConstants.PVV_ALTERNANCE_TIME_PARAMETER:
                    // The alternance time is read only to move pointer past it.
                    int i1 = information[pointer++];
                    break;
                case PvvDgtConstants.PVV_BLINK_TIMES_PARAMETER:
                    // Times arrive in tenths, e.g. 15 gives 1.5.
                    device.getDeviceConfiguration().blinkOn = information[pointer++] / 10f;
                    device.getDeviceConfiguration().blinkOff = information[pointer++] / 10f;
                    break;
				case 5:
					device.getDeviceConfiguration().timeout = information[pointer++];
					break;
				case 6:
					// This type carries four values: the period in tenths, the flashes per period,
					// the on percentage and the stop time in tenths.
					device.getDeviceConfiguration().flashPeriod = information[pointer++] / 10f;
					device.getDeviceConfiguration().flashesxPeriod = information[pointer++];
					device.getDeviceConfiguration().flashesOnPercentage = information[pointer++];
					device.getDeviceConfiguration().flashStopTime = information[pointer++] / 10f;
					break;
            }
        }
    }

    /**
     * Fixed layout: timeout at 0, brightness mode at 1, address at 2, blink on and off at 4 and 5,
     * and flash settings at 6 to 9; index 3 is skipped. Unlike analyseResponsePPDgtEru, the times
     * are stored without dividing by ten.
     */
    public static void analyseResponsePP2(Pvv device, int[] information) throws Exception {
        device.configuration = new PvvConfiguration();
        // Timeout.
        device.getDeviceConfiguration().timeout = information[0];
        // Brillo.
        int i = information[1];
        if (i == 65) {
            device.getDeviceConfiguration().brightnessMode = 1; //Automatico Vms.
        } else {
            device.getDeviceConfiguration().brightnessMode = 2; //Manual Vms.
        }
        // Dirección del panel.
        device.getDeviceConfiguration().address = information[2];
        // Tiempos de parpadeo.
        device.getDeviceConfiguration().blinkOn = information[4];
        device.getDeviceConfiguration().blinkOff = information[5];
        // Configuracion del flash.
        device.getDeviceConfiguration().flashPeriod = information[6];
        device.getDeviceConfiguration().flashesxPeriod = information[7];
        device.getDeviceConfiguration().flashesOnPercentage = information[8];
        device.getDeviceConfiguration().flashStopTime = information[9];
    }
    
    public static void analyseResponseEP(Pvv device, Pvv deviceclone, int[] information) throws Exception {
        // The first value is an ASCII scenario digit: '0' (48) sets the clone's state to 0, '1'
        // (49) parses a fixed pictogram starting at index 1, and anything else marks the device
        // offline.
        int state = information[0];
        if (state == PvvDgtConstants.PVV_OFF) { // Ninguno
            deviceclone.getDeviceStatus().state = 0;
        } else if (state == PvvDgtConstants.PVV_FIX) { // Pictograma fijo
            analyseFixState(device, deviceclone, information, 1);
        } else {
            offline(device, deviceclone);
        }
    }
    
    /**
     * Reads the block and subpanel counts as ASCII digits, then each subpanel's number and
     * content. Only subpanel 1 carries data; subpanels 2 and 3 throw, and other numbers consume
     * nothing further. The memory address from the last subpanel 1 selects the speed in the
     * clone's address table.
     */
    private static void analyseFixState(Pvv device, Pvv deviceclone, int[] information, int index) throws Exception {
        int pointer = index;
        int numberBlocks = NumberUtils.AsciiToInt(information[pointer++]);
        int numberOfSubpanels = NumberUtils.AsciiToInt(information[pointer++]);
        
        // Velocidad
        int memory = -1;
        boolean synchro = false;
        boolean blinkingSpeed = false;
        boolean blinkingCircle = false;
        boolean blinkingFlashes = false;
        
        boolean visibilitySpeed = true;
        boolean visibilityCircle = true;
        boolean visibilityFlashes = false;
        
        for (int i = 0; i < numberOfSubpanels; i++) {
            int subpanel = NumberUtils.AsciiToInt(information[pointer++]);
            if (subpanel == 1) {
                int contentType = NumberUtils.AsciiToInt(information[pointer++]);
                switch (contentType) {
                    // Content type 1 has a single flag for all three blinking parts and shows all
                    // three parts, except the flashes on a CLV model.
                    case 1:
                        memory = information[pointer++];
                        // 0x53 is ASCII 'S' and means yes; any other value means no.
                        boolean z = information[pointer++] == 0x53;
                        blinkingFlashes = z;
                        blinkingCircle = z;
                        blinkingSpeed = z;
                        
                        visibilityFlashes = true;
                        visibilityCircle = true;
                        visibilitySpeed = true;
                        
                        String model = deviceclone.getDeviceInformation().model;
                        if (model.equalsIgnoreCase("CLV")) {
                            visibilityFlashes = false;
                        }
                        break;
                    case 4:
                        // Content type 4 has the memory address followed by seven separate 'S'
                        // flags: synchro, three blinking flags and three visibility flags.
                        memory = information[pointer++];
                        synchro = information[pointer++] == 0x53;
                        blinkingSpeed = information[pointer++] == 0x53;
                        blinkingCircle = information[pointer++] == 0x53;
                        blinkingFlashes = information[pointer++] == 0x53;
                        
                        visibilitySpeed = information[pointer++] == 0x53;
                        visibilityCircle = information[pointer++] == 0x53;
                        visibilityFlashes = information[pointer++] == 0x53;
                        break;
                    default:
                        throw new Exception("Not valid content");
                }
            } else if (subpanel == 2) {
                throw new Exception("Not valid content");
            } else if (subpanel == 3) {
                throw new Exception("Not valid content");
            }
        }
        
        PvvStatus pvvStatus = deviceclone.getDeviceStatus();
        PvvInformationConfigurationAddressSpeed addressSpeed = deviceclone.getDeviceInformation().configuration.getByAddress(memory);
        // When the address has no entry or its speed is negative, none of the status fields are
        // written and the offline alarm is raised instead.
        if (addressSpeed == null) {
            offline(device, deviceclone);
            return;
        } else {
            int speed = addressSpeed.speed;
            if (speed < 0) {
                offline(device, deviceclone);
                return;
            } else {
                // Only on this path are status and state set to 1, together with the decoded flags
                // and the speed taken from the table.
                pvvStatus.status = 1;
                pvvStatus.state = 1;
                pvvStatus.blinkingCircle = blinkingCircle;
                pvvStatus.blinkingFlashes = blinkingFlashes;
                pvvStatus.blinkingSpeed = blinkingSpeed;
                pvvStatus.synchroActivation = synchro;
                pvvStatus.speed = speed;

                pvvStatus.visibilityCircle = visibilityCircle;
                pvvStatus.visibilityFlashes = visibilityFlashes;
                pvvStatus.visibilitySpeed = visibilitySpeed;
            }
        }
    }
    
    private static void offline(Pvv device, Pvv deviceclone) throws Exception {
        // The alarm receives the current time in milliseconds, and both the live device and its
        // clone are handed to updateDevice.
        deviceclone.setAlarm("alarm_offline", System.currentTimeMillis());
        Shared.model.updateDevice(device, deviceclone);
    }
}
