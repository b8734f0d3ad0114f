/*
 * Runs RTECompiler with a JUnit temporary folder as the output directory and checks three things:
 * the value CompileCode returns, the records it leaves in errors and the options it passed on.
 * Each test builds its own compiler, so only the folder rule is shared. Records end with @ and
 * their fields are split by *.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RTECompilerTest {
	/**
	 * Each test gets a fresh folder, so the class-file checks see only what that test wrote.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private static final String CLEAN = "public class Foo { }";
	private static final String RAW = "public class Foo { java.util.List l = new java.util.ArrayList(); }";
	private static final String DEPRECATED = "public class Foo { int y = new java.util.Date().getYear(); }";
	
	/**
	 * Leaves the first and third constructor arguments empty; lastCompileOptionsInOrder shows that
	 * those become the -cp and -sourcepath values.
	 */
	private RTECompiler compiler(String source, int nowarn, int dep, String otherOptions){
		return new RTECompiler("", tmp.getRoot().getPath(), "", source, nowarn, dep, otherOptions);
	}
	
	@Test
	public void compilesIntoOutputDirectory(){
		RTECompiler c = compiler("", 0, 0, "");
		assertEquals(0, c.CompileCode("Foo", CLEAN));
		assertEquals("", c.errors);
		assertTrue(new File(tmp.getRoot(), "Foo.class").isFile());
		// A dotted name puts the class file in a matching subdirectory of the output directory.
		assertEquals(0, c.CompileCode("pkg.Bar", "package pkg; public class Bar { }"));
		assertTrue(new File(tmp.getRoot(), "pkg/Bar.class").isFile());
		// An output directory that does not exist makes CompileCode return -1.
		RTECompiler missing = new RTECompiler("", new File(tmp.getRoot(), "none").getPath(), "", "", 0, 0, "");
		assertEquals(-1, missing.CompileCode("Foo", CLEAN));
	}
	
	@Test
	public void typeErrorGivesOneRecord(){
		RTECompiler c = compiler("", 0, 0, "");
		assertEquals(1, c.CompileCode("Foo", "public class Foo {\n  int x = \"s\";\n}"));
		// Only the start of the message is fixed, and one number field may be negative.
		assertTrue(c.errors, c.errors.matches("2\\*11\\*incompatible types[^*]*\\*0\\*-?\\d+\\*Foo\\.java@"));
	}
	
	@Test
	public void nowarnAndDepChooseWarnings(){
		assertTrue(warnings(0, 0, RAW).contains("found raw type"));
		assertFalse(warnings(1, 0, RAW).contains("found raw type"));
		assertTrue(warnings(0, 1, DEPRECATED).contains("getYear() in java.util.Date has been deprecated"));
		assertFalse(warnings(0, 0, DEPRECATED).contains("has been deprecated"));
	}
	
	private String warnings(int nowarn, int dep, String code){
		RTECompiler c = compiler("", nowarn, dep, "");
		c.CompileCode("Foo", code);
		return c.errors;
	}
	
	@Test
	public void sourceLevelWarningHasNoSource(){
		RTECompiler c = compiler("8", 0, 0, "");
		assertEquals(1, c.CompileCode("Foo", CLEAN));
		// Source level 8 yields a record with NONE in place of a file name, and CompileCode counts
		// it.
		assertTrue(c.errors, c.errors.matches("1\\*1\\*[^*]*-source 8\\*0\\*-?\\d+\\*NONE@"));
	}
	
	@Test
	public void lastCompileOptionsInOrder(){
		RTECompiler c = new RTECompiler("lib.jar", tmp.getRoot().getPath(), "src", "", 0, 1, "-encoding UTF-8");
		c.CompileCode("Foo", CLEAN);
		String[] expected = {"-d", tmp.getRoot().getPath(), "-cp", "lib.jar", "-sourcepath", "src", "-Xlint", "-encoding", "UTF-8"};
		for(int i=0;i<expected.length;i++)
			assertEquals(expected[i], c.getLastCompileOption(i));
		// Indexes outside the list give null rather than throwing.
		assertNull(c.getLastCompileOption(expected.length));
		assertNull(c.getLastCompileOption(-1));
	}
	
	@Test
	public void fixedOptionsWinOverExtraOnes() throws Exception {
		File other = tmp.newFolder("other");
		// The quoted -d, its folder and -nowarn are expected to be dropped, so only -g and
		// -parameters follow the lint option at index 6.
		RTECompiler c = compiler("", 0, 0, "-g '-d' " + other.getPath() + " -parameters -nowarn");
		assertEquals(0, c.CompileCode("Foo", CLEAN));
		assertEquals("-Xlint:all,-deprecation", c.getLastCompileOption(6));
		assertEquals("-g", c.getLastCompileOption(7));
		assertEquals("-parameters", c.getLastCompileOption(8));
		assertNull(c.getLastCompileOption(9));
		assertTrue(new File(tmp.getRoot(), "Foo.class").isFile());
		assertEquals(0, other.list().length);
	}
	
	@Test
	public void unrecognizedOptionIsReportedAndNothingCompiled(){
		RTECompiler c = compiler("", 0, 0, "-g -bogus");
		// Seeding errors checks that CompileCode replaces earlier records instead of appending to
		// them.
		c.errors = "old@";
		assertEquals(1, c.CompileCode("Foo", CLEAN));
		assertEquals("1*1*Unrecognized option: -bogus*0*5*NONE@", c.errors);
		assertFalse(new File(tmp.getRoot(), "Foo.class").exists());
		// -encoding with no value after it makes CompileCode return -2.
		assertEquals(-2, compiler("", 0, 0, "-g -encoding").CompileCode("Foo", CLEAN));
	}
}
