/*
 * Captures what ArchDetect.main prints and expects "64" when os.arch is x86_64 or amd64, and "32"
 * for any other value.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ArchDetectTest {

	@Test
	void printsTheBitnessOfThisLinuxMachine() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			ArchDetect.main(new String[0]);
		} finally {
			// System.out is restored even when main throws, so later tests still print to the
			// console.
			System.setOut(out);
		}
		String arch = System.getProperty("os.arch");
		assertEquals("x86_64".equals(arch) || "amd64".equals(arch) ? "64" : "32", buf.toString().trim());
	}
}
