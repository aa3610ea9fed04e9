/*
 * Checks how VmsLine decodes its attribute byte into colours and blinking, and that VmsImage reads
 * and writes JSON under spaced names.
 */
package art.servers.pvvserver.types;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VmsTypesTest {

	@Test
	void setAttributeRemapsWireColorsAndOnlySetsBlinking() {
		// wire value 0..7 -> color shown
		Color[] colors = { Color.BLACK, Color.GREEN, Color.RED, Color.YELLOW, Color.BLUE, Color.CYAN, Color.MAGENTA,
				Color.WHITE };
		VmsLine line = new VmsLine();
		for (int wire = 0; wire < 8; wire++) {
			// Bits 3-5 give the foreground and bits 0-2 the background, with bit 7 set; wire 2
			// gives 0x95, which reads as red on cyan.
			line.setAttribute(0x80 | wire << 3 | (7 - wire));
			assertEquals(colors[wire].getRGB(), line.getForeground(), "foreground " + wire);
			assertEquals(colors[7 - wire].getRGB(), line.getBackground(), "background " + (7 - wire));
		}
		assertFalse(line.blinking);
		// Bit 6 turns blinking on, and bits 3-5 hold 2 here, so the foreground is red.
		line.setAttribute(0b01010000);
		assertTrue(line.blinking);
		assertEquals(Color.RED.getRGB(), line.getForeground());
		// Zero leaves blinking on, because setAttribute only ever sets it.
		line.setAttribute(0);
		assertTrue(line.blinking);

		// Values past the eight wire colours are expected to read as yellow on black.
		line.foreground = 8;
		line.background = 8;
		assertEquals(Color.YELLOW.getRGB(), line.getForeground());
		assertEquals(Color.BLACK.getRGB(), line.getBackground());
	}

	@Test
	void vmsImageUsesSpacedJsonNames() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		VmsImage image = mapper.readValue("{\"Time\":1.5,\"Image data\":\"AQI=\",\"Image format\":\"png\"}",
				VmsImage.class);
		assertEquals(1.5f, image.time);
		// Jackson carries a byte[] as Base64 text.
		assertArrayEquals(new byte[] { 1, 2 }, image.data);
		assertEquals("png", image.format);

		Set<String> names = new HashSet<>();
		// Written back, the image must give exactly these three names.
		mapper.readTree(mapper.writeValueAsString(image)).fieldNames().forEachRemaining(names::add);
		assertEquals(Set.of("Time", "Image data", "Image format"), names);
	}
}
