/*
 * Plain holder for one text message on a subpanel, with memory, time and blink flag.
 */
package art.servers.pvvserver.types;

public class VmsText {
    
    public int subpanel = 0;
    public int memory = 0;    
    public float time = 0;
    public boolean blinking = false;
    public int[] messageContent = new int[0];
}
