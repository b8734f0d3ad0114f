import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * JavaSourceFromString: a source file held in a string. Its URI is
 * string:///NAME.java, with the dots of NAME turned into slashes.
 */
public class JavaSourceFromString extends SimpleJavaFileObject {
	private final String code;
	
	public JavaSourceFromString(String name, String code){
		super(URI.create("string:///"+name.replace('.','/')+Kind.SOURCE.extension), Kind.SOURCE);
		this.code = code;
	}
	
	@Override
	public CharSequence getCharContent(boolean ignoreEncodingErrors){
		return this.code;
	}
}
