/**
 * Prints 64 on an x86_64 or amd64 Linux JVM, prints 32 on any other Linux architecture, and exits
 * with -1 on any other operating system.
 */
public class ArchDetect {

	public static void main(String[] args) {
		if (!"Linux".equals( System.getProperty( "os.name" ) ))
			System.exit(-1);
		
		String arch = System.getProperty( "os.arch" );
		if ("x86_64".equals(arch) || "amd64".equals(arch))
			System.out.println("64");
		else
			System.out.println("32");
	}
	
}
