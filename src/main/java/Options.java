import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;

/**
 * Options: splits javac arguments into those the compiler or its file manager
 * supports, each followed by its values, and those that neither supports.
 */
public class Options {
	private List<String> recognizedOptions = new ArrayList<String>();
	private List<String> unrecognizedOptions = new ArrayList<String>();
	
	/**
	 * Throws IllegalArgumentException when an option's values are missing at the end.
	 */
	public static Options parse(JavaCompiler compiler, StandardJavaFileManager fileManager, String[] args){
		Options opts = new Options();
		for(int i=0;i<args.length;i++){
			// A negative count means unsupported; otherwise it is how many values follow.
			int nargs = compiler.isSupportedOption(args[i]);
			if(nargs<0) nargs = fileManager.isSupportedOption(args[i]);
			if(nargs<0){
				// Unrecognized options take no values, so the next token is checked on its own.
				opts.unrecognizedOptions.add(args[i]);
				continue;
			}
			// "-encoding" as the last argument needs one value but has none.
			if(i+nargs>=args.length)
				throw new IllegalArgumentException("Missing value for option: "+args[i]);
			opts.recognizedOptions.addAll(Arrays.asList(args).subList(i, i+nargs+1));
			// Skip the values so they are not read as options.
			i+=nargs;
		}
		return opts;
	}
	
	public List<String> getRecognizedOptions(){
		return this.recognizedOptions;
	}
	
	public List<String> getUnrecognizedOptions(){
		return this.unrecognizedOptions;
	}
}
