/*
 * Plain holder for one graphic on a subpanel, with memory, display time, blink flag, content and
 * pixels.
 */
package art.servers.pvvserver.types;

public class VmsGraphic {
    public int subpanel = 0;
    public int memory = 0;
    public float time = 0;
    public boolean blinking = false; 
    public int[] graphicContent = new int[0];
    public int[] pixels = new int[0];

}
