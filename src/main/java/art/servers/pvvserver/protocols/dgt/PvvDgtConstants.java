package art.servers.pvvserver.protocols.dgt;

/**
 * Codes for the frame | STX | ADD | FUN | INFORMACIÓN | CRC | ETX |, plus the values that appear
 * inside its information bytes.
 */
public class PvvDgtConstants {
	/* Labels de las tramas de datos
	 * Formato de la trama de datos
	 * | STX | ADD | FUN | INFORMACIÓN | CRC | ETX |
	 */
	
	public static final byte PVV_STX =                   (byte) 0x02;                               // Start Text. Ínfice de comienzo de trama.
	/**
	 * addStuffing escapes STX, ETX and ACK, along with 0x05 and 0x10, wherever they appear between
	 * the first and last byte of a frame.
	 */
	public static final byte PVV_ETX =                   (byte) 0x03;                               // End text.Índice de final de trama.	
	public static final byte PVV_ACK =                   (byte) 0x06;                               // Acknowledge. Confirmación de recepción. (ASCII)
	public static final int PVV_SINCRO_ERROR =           (byte) 0x16;                               // Error de sincronización. Se utiliza para transmitir un error en la lógica de la trama de datos. (ASCII)
	public static final int PVV_ERROR =                         144;                                 // Error en el escenario.
	
	                                                                                                 // Funciones Compartidas
	
	public static final int STR_OPVV_MPP =               0x11;                                       // [Tx/Rx] Solicitud de configuración general.
	public static final int STR_PPVV_PP =                0x12;                                       // Repuesta de la configuración general.
	/**
	 * Each 0x9x code is its 0x1x counterpart plus 0x80, for example 0x12 + 0x80 = 0x92 and 0x1B +
	 * 0x80 = 0x9B.
	 */
	public static final int STR_IPVV_PP =                0x92;                                       // Envío de la configuración general.
	public static final int STR_OPVV_RES =               0x15;                                       // [Tx/Rx] Solicitud de estado.
	public static final int STR_PPVV_ALR =               0x17;                                       // Repuesta de alarmas presentes en la señal.
	public static final int STR_IPVV_ALR =               0x97;                                       // Formatea la información de las alarmas presentes en la señal para su envió.	
	/**
	 * Decimal 32 is 0x20.
	 */
	public static final int STR_OPVV_ADT =                 32;                                       // Solicitud de la hora y fecha.
	public static final int STR_OPVV_MEP =               0x1A;                                       // Solicitud del escenario de símbolos
	public static final int STR_IPVV_MEP =               0x9A;                                       // Formateo del escenario de símbolos.
	public static final int STR_PPVV_EP =                0x1B;                                       // Respuesta el escenario de símbolos.
	public static final int STR_IPVV_EP =                0x9B;                                       // Envío del escenario de símbolos.
	public static final int STR_PPVV_RHFV =              0x1D;                                       // Respuesta de la hora y fecha del sistema.
	public static final int STR_IPVV_RHFV =              0x9D;                                       // Envio de la hora y fecha del sistema.
	public static final int STR_OPVV_RHFV =              0x1E;                                       // Solicitud de la hora y fecha del sistema.
	
	// Colores.
	public static final int PVV_BLACK =                   0;
	public static final int PVV_RED =                     1;
	public static final int PVV_GREEN =                   2;
	public static final int PVV_BLUE =                    3;
	public static final int PVV_YELLOW =                  4;
	public static final int PVV_CYAN =                    5;
	public static final int PVV_MAGENTA =                 6;
	public static final int PVV_WHITE =                   7;	
	
	//ESCENARIOS POSIBLES.
	public static final int PVV_OFF =                     48; // 0
	public static final int PVV_FIX =                     49; // 1
	
	//PARAMETROS DE CONFIGURACIÓN.
	public static final int PVV_BRIGHTNESS_PARAMETER       = 1;
	public static final int PVV_ALTERNANCE_TIME_PARAMETER  = 2;
	public static final int PVV_BLINK_TIMES_PARAMETER      = 3;
	
	// POSIBLES TOPOLOGIAS
	public static final int PVV_TOPOLOGY_1                = 49;
	public static final int PVV_TOPOLOGY_5                = 53;
}
