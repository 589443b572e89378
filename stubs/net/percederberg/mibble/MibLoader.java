/*
 * Stand-in for the Mibble MIB parser (not served by any registry). It loads MIB modules by name or
 * file name from its directories (file directories, and class-path resource directories) into
 * one object-identifier tree (stubs' mibfile.MibTree), whose root is the iso node. A module is
 * found in a file named like the module, with or without a .mib or .txt suffix; modules it
 * imports are loaded first when they can be found. It ships stubs/mibs/ietf on the class path.
 */
package net.percederberg.mibble;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mibfile.MibTree;
import net.percederberg.mibble.value.ObjectIdentifierValue;

public class MibLoader {

	private static final Pattern IMPORTS = Pattern.compile("(?s)\\bIMPORTS\\b(.*?);");
	private static final Pattern FROM = Pattern.compile("\\bFROM\\s+([A-Za-z][\\w-]*)");

	private final List<File> fDirs = new ArrayList<File>();
	private final MibTree fTree = new MibTree();
	private final Set<String> fLoaded = new HashSet<String>();

	public void addDir(File dir) {
		fDirs.add(dir);
	}

	public void addResourceDir(String dir) {
		URL url = MibLoader.class.getClassLoader().getResource(dir);
		if (url != null && "file".equals(url.getProtocol())) {
			try {
				fDirs.add(new File(url.toURI()));
			} catch (URISyntaxException e) {
				// not a file directory: nothing to add
			}
		}
	}

	public File[] getDirs() {
		return fDirs.toArray(new File[fDirs.size()]);
	}

	public ObjectIdentifierValue getRootOid() {
		return new ObjectIdentifierValue(fTree.getRoot());
	}

	public void load(String name) throws IOException, MibLoaderException {
		File file = new File(name).isFile() ? new File(name) : find(name);
		if (file == null)
			throw new IOException("couldn't find referenced MIB '" + name + "'");
		load(file);
	}

	private void load(File file) throws IOException, MibLoaderException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		String module = MibTree.moduleName(text);
		if (module != null && !fLoaded.add(module))
			return;
		Matcher imports = IMPORTS.matcher(text);
		if (imports.find()) {
			Matcher from = FROM.matcher(imports.group(1));
			while (from.find()) {
				File imported = find(from.group(1));
				if (imported != null && !fLoaded.contains(from.group(1)))
					load(imported);
			}
		}
		List<MibTree.Error> errors = fTree.load(file);
		if (!errors.isEmpty()) {
			MibLoaderLog log = new MibLoaderLog();
			for (MibTree.Error e : errors)
				log.add(e.line, e.column, e.message);
			throw new MibLoaderException(errors.size() + " MIB loading error(s) in " + file.getName(), log);
		}
	}

	private File find(String name) {
		for (File dir : fDirs) {
			for (String suffix : new String[] { "", ".mib", ".txt", ".my" }) {
				File f = new File(dir, name + suffix);
				if (f.isFile())
					return f;
			}
		}
		return null;
	}
}
