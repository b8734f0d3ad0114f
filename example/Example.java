import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Example: compiles the .java file named first into the directory named second,
 * with an optional string of extra javac options, and prints the returned number
 * and each record on a line of its own.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Path file = Path.of(args[0]);
		// Only a trailing ".java" is removed, so "Foo.java" gives "Foo".
		String name = file.getFileName().toString().replaceFirst("\\.java$", "");
		RTECompiler compiler = new RTECompiler(".", args[1], ".", "", 0, 0, args.length > 2 ? args[2] : "");
		System.out.println(compiler.CompileCode(name, Files.readString(file)));
		// Records end in "@"; empty errors split into one empty piece, skipped below.
		for(String record : compiler.errors.split("@")){
			if(!record.isEmpty()) System.out.println(record);
		}
	}
}
