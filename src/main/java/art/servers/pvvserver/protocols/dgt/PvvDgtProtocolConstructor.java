/*
 * Builds outgoing request frames and converts brightness between the client's 0 to 100 scale and
 * the panel's level scale. Each read method fills a PvvDgtPDU with STX, ETX, the panel address,
 * one function code and an empty payload. createMessage then returns STX, address, function, CRC
 * high byte, CRC low byte and ETX, stuffed where needed.
 */
package art.servers.pvvserver.protocols.dgt;

import art.library.model.devices.vms.general.VmsGeneral;

public class PvvDgtProtocolConstructor {

    public static byte[] ORDCC(VmsGeneral device) throws Exception {
            return new byte[0];
    }

    public static byte[] readAlarms(int address) throws Exception {
        PvvDgtPDU requestAlarms = new PvvDgtPDU();
        requestAlarms.stx = PvvDgtConstants.PVV_STX;
        requestAlarms.etx = PvvDgtConstants.PVV_ETX;
        requestAlarms.address = address;
        requestAlarms.function = PvvDgtConstants.STR_PPVV_ALR;
        requestAlarms.information = new int[0];

        return requestAlarms.createMessage();
    }

    public static byte[] readConfiguration(int address) throws Exception {
        PvvDgtPDU requestConfiguration = new PvvDgtPDU();
        requestConfiguration.stx = PvvDgtConstants.PVV_STX;
        requestConfiguration.etx = PvvDgtConstants.PVV_ETX;
        requestConfiguration.address = address;
        requestConfiguration.function = PvvDgtConstants.STR_PPVV_PP;
        requestConfiguration.information = new int[0];

        return requestConfiguration.createMessage();
    }

    public static byte[] readMessage(int address) throws Exception {
        PvvDgtPDU requestMessage = new PvvDgtPDU();
        requestMessage.stx = PvvDgtConstants.PVV_STX;
        requestMessage.etx = PvvDgtConstants.PVV_ETX;
        requestMessage.address = address;
        requestMessage.function = PvvDgtConstants.STR_PPVV_EP;
        requestMessage.information = new int[0];

        return requestMessage.createMessage();
    }
    
    /**
     * Clamps input to 0 to 100 and scales it to 0 to maximum, e.g. 50 with a maximum of 8 gives 4.
     */
    public static int getBrightnessDGTLevel(int input, int maximum) {
        if (input > 100) {
            input = 100;
        }
        if (input < 0) {
            input = 0;
        }
        return Math.round((float) input * maximum / 100f);
    }

    /**
     * Inverse of getBrightnessDGTLevel, capped at 100 but not at 0; e.g. 3 of 8 gives round(37.5)
     * = 38. Because the division is in float, a maximumVms of 0 gives 0 for input 0 and 100 for
     * any positive input.
     */
    public static int getBrightnessClientLevel(int input, int maximum, int maximumVms) {
        int result = Math.round((float) input * maximum / maximumVms);
        if (result > 100) {
            result = 100;
        }
        return result;
    }
}
