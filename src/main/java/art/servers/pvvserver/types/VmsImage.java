/*
 * Carries a timed image whose three fields Jackson reads and writes under the JSON names "Time",
 * "Image data" and "Image format".
 */
package art.servers.pvvserver.types;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VmsImage {
    
    @JsonProperty("Time")
    public float time = 0;
    @JsonProperty("Image data")
    public byte[] data = null;
    @JsonProperty("Image format")
    public String format = null;
}
