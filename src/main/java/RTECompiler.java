/*
 * Compiles one Java source held in a string with the system Java compiler and reports each
 * diagnostic as a record "line*col*message*kind*length*file" ending in '@', appended to the public
 * errors field. The constructor stores the settings; CompileCode builds the javac option list from
 * them plus a user option string, which the private tokenizer methods split. The final option list
 * is kept so callers can read it back through getLastCompileOption.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaCompiler.CompilationTask;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * RTECompiler: simple wrapper class to compile a code as a string and
 * return the errors and warnings in a '*' and '@' delimited string.
 */
public class RTECompiler {
	private String classpath;
	private String output_dir;
	private String sourcepath;
	private String sourceCompliance;
	private String otherOptions;
	private int nowarn;
	private int dep;
	public String errors;
	/**
	 * Copy of the option list passed to the compiler on the most recent run; stays null if the
	 * no-argument constructor is used.
	 */
	private ArrayList lastCompileOptions;
	
	public RTECompiler(){
		
	}
	
	public RTECompiler(String classpath, String output_dir, String sourcepath, String sourceCompliance, int nowarn, int dep, String otherOptions){
		this.errors="";
		this.classpath = classpath;
		this.output_dir = output_dir;
		this.sourcepath = sourcepath;
		this.sourceCompliance = sourceCompliance;
		this.nowarn = nowarn;
		this.dep = dep;
		this.otherOptions = otherOptions;
		this.lastCompileOptions = new ArrayList();
	}
	
	/**
	 * Returns -1 if the output directory is missing, -2 if the extra options are rejected, the
	 * count of unrecognized extra options (without compiling), or otherwise the number of
	 * diagnostic records produced.
	 */
	public int CompileCode(String name, String code){
		
		if(!new File(output_dir).isDirectory())
			return -1;
		
		JavaSourceFromString js = new JavaSourceFromString(name, code);
		final List<JavaSourceFromString> compilationUnits = Arrays.asList(js);
		
 		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
 		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
 		StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, null);
 		  
 		LinkedList options = new LinkedList();
 		options.add("-d"); options.add(this.output_dir);
 		options.add("-cp"); options.add(this.classpath);
 		if(!this.sourceCompliance.equals("")){
 			options.add("-source"); options.add(this.sourceCompliance);
 		}
 		options.add("-sourcepath"); options.add(this.sourcepath);
 		
 		if(this.nowarn == 1){
 			options.add("-nowarn");
 		}
 		else{
 			// dep == 1 enables every lint warning, while any other value keeps all lint warnings
 			// except deprecation.
 			if(this.dep == 1) options.add("-Xlint");
 			else options.add("-Xlint:all,-deprecation");
 		}
 		
 		
		ArrayList otherOptions = this.parseOtherOptionsFromString(this.otherOptions);
		if(otherOptions!=null){
			try{
				Options opts = Options.parse(compiler, fileManager, (String[]) otherOptions.toArray(new String[0]));
				LinkedList recOpts = new LinkedList(opts.getRecognizedOptions());
				// Each of "-d" and "-cp" is removed together with the value after it, because
				// removing twice at one index drops the following element too; these settings
				// already come from the fields.
				int doutidx = recOpts.indexOf("-d");
				if(doutidx>=0){
					recOpts.remove(doutidx);
					recOpts.remove(doutidx);
				}
				int dcpidx = recOpts.indexOf("-cp");
				if(dcpidx>=0){
					recOpts.remove(dcpidx);
					recOpts.remove(dcpidx);
				}
				int nwidx = recOpts.indexOf("-nowarn");
				if(nwidx>=0){
					recOpts.remove(nwidx);
				}
				List unrecOpts = opts.getUnrecognizedOptions();
				if(!unrecOpts.isEmpty()){
					int numErrors = 0;
					this.errors = "";
					Iterator it = unrecOpts.iterator();
					while(it.hasNext()){
						String opt = (String) it.next();
						// Each unrecognized option becomes its own record with kind 0, length 5
						// and file NONE.
						this.errors+="1*1*"+"Unrecognized option: "+opt+"*"+"0"+"*"+"5*NONE@";
						numErrors++;
					}
					try { fileManager.close(); } catch (IOException e) { }
					return numErrors;
				}
				options.addAll(recOpts);
			}
			catch(IllegalArgumentException e){
				try { fileManager.close(); } catch (IOException ioe) { }
				return -2;
			}
		}
 		
 		int numErrors = 0;
 		
 		try{
 			// Recorded before the task runs, so the options remain readable even if compilation
 			// throws.
 			this.lastCompileOptions = new ArrayList(options);
 	 		CompilationTask task = compiler.getTask(null, fileManager, diagnostics, options, null, compilationUnits);
 	 		task.call();
 			
 	 		Iterator it = diagnostics.getDiagnostics().iterator();
 	 		while(it.hasNext()){
 	 			Diagnostic diag = (Diagnostic)it.next();
 	 			String line = Integer.toString((int)diag.getLineNumber());
 	 			String col = Integer.toString((int)diag.getColumnNumber());
 	 			String msg = diag.getMessage(null);
 	 			
 	 			int idx = 0;
 	 			boolean noSource = false;
 	 			String fileName = "";
 	 			String filteredMsg = "";
 	 			// A message naming an in-memory source has that prefix removed, and the file name
 	 			// is the text up to the first colon at index 3 or later.
 	 			if((idx=msg.indexOf("string:///"))>-1){
 	 				filteredMsg = msg.replaceAll("string:///", "");
 	 				// Searching for ':' from index 3 skips the start of the message, so fileName is
 	 				// the text before the next colon.
 	 				fileName = filteredMsg.substring(0, filteredMsg.indexOf(":",3));
 	 			
 	 			}
 	 			else{
 	 				filteredMsg = msg;
 	 				if(diag.getSource()!=null){
 	 					String cname = diag.getSource().toString();
 	 					if(cname!=null && (idx=cname.indexOf("string:///"))>-1){	 	 					
	 	 					// With no prefix in the message, the name is cut from the source's
	 	 					// string form after the prefix, with a trailing ']' dropped.
	 	 					fileName = cname.substring(idx+"string:///".length());
	 	 					if(fileName.endsWith("]"))
	 	 						fileName = fileName.substring(0,fileName.lastIndexOf(']'));
 	 					}
 	 				}
 	 				else{
 	 					fileName = "NONE";
 	 					line = "1";
 	 					col = "1";
 	 					filteredMsg = msg;
 	 					noSource = true;
 	 				}
 	 			}
 	 			// Kind is the Diagnostic.Kind ordinal, so ERROR gives 0 and WARNING gives 1.
 	 			String kind = Integer.toString(diag.getKind().ordinal());
 	 			int lenInt = (int)diag.getEndPosition() - (int)diag.getStartPosition(); 
 	 			// Length is end minus start minus one: start 10 and end 15 give 4.
 	 			String len = Integer.toString(--lenInt);
 	 			if(noSource){
 	 				kind = "0";
 	 			}
 	 			this.errors+=(line+"*"+col+"*"+filteredMsg+"*"+kind+"*"+len+"*"+fileName+"@");
 	 			numErrors++;
 	 			
 	 		}
 			
 		}
 		catch (Exception e){
 			// Any exception during compilation is reported as one kind-0 record rather than
 			// thrown.
 			this.errors+=("1*1*"+e.getClass().getName()+":"+e.getMessage()+"*"+"0"+"*"+"5*NONE@");
 			numErrors++;
 		}
 		
 		try { fileManager.close(); } catch (IOException e) { }
 		
		return numErrors;
	}
	
	/**
	 * Returns the index of the first character at or after cPos that is not a space or tab, or
	 * buf.length() if there is none.
	 */
	private int posAfterWhitespace(int cPos, String buf){
		if(cPos>=buf.length()) return cPos;
		int idx = cPos;
		char c;
		do{
			c = buf.charAt(idx);
			if(c!=' ' && c!='\t') break;
			idx++;
		}
		while(idx < buf.length());
		return idx;
	}
	
	/**
	 * For buf "'a b' x" and cPos 0, it returns 5; it returns -1 when the closing quote is missing.
	 */
	private int parseString(int cPos, String buf){
		char cD = buf.charAt(cPos);
		if(cD!='"' && cD!='\''){
			System.err.println("BUG parseString: not on a quote");
		}
		for(int i=cPos+1;i<buf.length();i++){
			char cm = buf.charAt(i);
			if(cm==cD){
				return (i-cPos+1); //length includes both quotes
			}
		}
		System.err.println("parseString: not terminated");
		return -1;
		
	}
	
	/**
	 * An unquoted argument runs to the next space or tab, or to the end of the text; for "-g -O"
	 * at 0 it returns 2.
	 */
	private int parseArg(int cPos, String buf){
		if(cPos >= buf.length()) return -1;
		int idx = cPos;
		char c = buf.charAt(idx);
		if(c==' ' || c=='\t') 
			System.err.println("parseArg: called on whitespace");
		if(c == '"'){
			return parseString(idx,buf);
		}
		else if(c=='\''){
			return parseString(idx,buf);
		}
		else{
			do{
				c = buf.charAt(idx);
				if(c==' ' || c=='\t')
					return (idx-cPos);
				idx++;
			} 
			while(idx < buf.length());
		}
		return (idx-cPos);
	}
	
	/**
	 * Returns null for null or blank input; "-g 'x y'" gives ["-g", "x y"], with surrounding
	 * quotes stripped. A length of -1 from an unterminated quote or the end of the text stops the
	 * loop, keeping the arguments already read.
	 */
	private ArrayList<String> parseOtherOptionsFromString(String str){
		if(str==null || str.trim().isEmpty()) return null;
		ArrayList<String> opts = new ArrayList<String>();
		int idx = 0;
		int cPos = 0;
		do{
			cPos = this.posAfterWhitespace(idx,str);
			int len = this.parseArg(cPos, str);
			if(len <= 0) break;
			String arg = str.substring(cPos,cPos+len);
			if(arg.length()>0 && (arg.charAt(0)=='"' || arg.charAt(0)=='\'')){
				arg = arg.substring(1, arg.length()-1);
			}
			opts.add(arg);
			idx = cPos+len;
		}
		while(idx<str.length());
		return opts;
	}
	
	/**
	 * Returns null for an index outside the stored list.
	 */
	public String getLastCompileOption(int idx){
		if(idx < 0 || this.lastCompileOptions==null || idx>=this.lastCompileOptions.size())
			return null;
		try{
			return (String)this.lastCompileOptions.get(idx);
		}
		catch(ClassCastException ccx){
			return "<BAD OPTION CLASSCAST?>";
		}
	}
	
	
}
