/*
 * Stand-in for powershell.exe and the Windows hosts it reaches (started through the script
 * powershell.exe beside this file). It interprets the small part of the PowerShell language that
 * the agent's commands and shipped scripts use: statements split by ; or new lines, param(),
 * if/elseif/else, try/catch, trap, function, exit, throw, return, $variables and $env:
 * variables, quoted strings, & calls of script files and blocks, and the cmdlets Write-Output,
 * Write-Host, Write-Error, Get-WmiObject (-List StdRegProv: the registry provider's EnumValues, EnumKey
 * and GetStringValue), Get-ItemProperty, New-Object (PSCredential, PSObject -Property), casts, indexes,
 * ConvertTo-SecureString, Import-Module, get-host, New-PSSession and Invoke-Command (in a session the
 * script block's WMI and registry reads go to the session's computer). "-Command -" reads commands from standard input
 * line by line (the console protocol); "-command text" runs the text once.
 *
 * The hosts answer from data files in the folder windows-hosts of the working directory (or of the
 * nearest folder above it): windows-hosts/<computer>/ holds
 * accounts (user:password lines: the credentials the host accepts; a line with only the name of
 * the account the stand-in runs under lets the caller's own account in), wmi/<Class> (instances
 * separated by blank lines, one Property=Value a line) and registry/<key path> (Name=Value
 * lines; the key path starts with the hive's short name, e.g. HKLM/SOFTWARE/Vendor). A computer
 * without a folder cannot be reached.
 *
 * On a Linux agent the command line passes through sh, which drops the $names inside the
 * double-quoted -command text: "exit $LASTEXITCODE" then arrives as a bare exit, which is taken
 * here as exit with the last script's exit code.
 */
package windows;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PowerShellStandIn {

	/** A terminating error (throw, failed cmdlet). */
	static class PSError extends RuntimeException {
		PSError(String message) {
			super(message);
		}
	}

	static class Exit extends RuntimeException {
		final int code;

		Exit(int code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	static class Return extends RuntimeException {
		Return() {
			super(null, null, false, false);
		}
	}

	static class Block {
		final String text;

		Block(String text) {
			this.text = text;
		}
	}

	static class Scope {
		final Scope parent;
		final Map<String, Object> vars = new HashMap<String, Object>();
		Block trap;

		Scope(Scope parent) {
			this.parent = parent;
		}

		Object get(String name) {
			for (Scope s = this; s != null; s = s.parent)
				if (s.vars.containsKey(name))
					return s.vars.get(name);
			return null;
		}
	}

	private final PrintStream fOut;
	private final PrintStream fErr;
	private final Scope fGlobal = new Scope(null);
	private final Map<String, Block> fFunctions = new HashMap<String, Block>();
	/** Environment variables set by the commands (names in lower case). */
	private final Map<String, String> fEnv = new HashMap<String, String>();
	private final File fHosts = hosts();
	/** The credential each PSSession was opened with. */
	private final Map<Object, Object> fSessionCredentials = new java.util.IdentityHashMap<Object, Object>();
	/** The computer that Invoke-Command runs its script block on (null: this one). */
	private File fRemote;

	/** The windows-hosts folder of the working directory or of the nearest folder above it. */
	static File hosts() {
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile())
			if (new File(dir, "windows-hosts").isDirectory())
				return new File(dir, "windows-hosts");
		return new File("windows-hosts");
	}

	PowerShellStandIn(PrintStream out, PrintStream err) {
		fOut = out;
		fErr = err;
	}

	public static void main(String[] args) throws IOException {
		PrintStream out = new PrintStream(System.out, true, "UTF-8");
		PrintStream err = new PrintStream(System.err, true, "UTF-8");
		PowerShellStandIn ps = new PowerShellStandIn(out, err);
		String command = null;
		for (int i = 0; i < args.length - 1; i++)
			if (args[i].equalsIgnoreCase("-command"))
				command = join(args, i + 1);
		if (command == null || command.equals("-")) {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;)
				ps.top(line, false);
			System.exit(0);
		}
		System.exit(ps.top(command, true));
	}

	private static String join(String[] args, int from) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < args.length; i++)
			sb.append(i > from ? " " : "").append(args[i]);
		return sb.toString();
	}

	/** Runs top-level text; an exit ends the process, an error is printed (exit code 1 once). */
	int top(String text, boolean once) {
		try {
			run(text, fGlobal);
			return 0;
		} catch (Exit e) {
			fOut.flush();
			System.exit(e.code);
		} catch (Return e) {
			return 0;
		} catch (PSError e) {
			fErr.println(e.getMessage());
			pause(); // the error reaches the agent's error reader before the next line's output
		}
		return 1;
	}

	private static void pause() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Runs the statements of a text in a scope; outputs go to standard output as they come. */
	@SuppressWarnings("serial")
	void run(String text, Scope scope) {
		exec(text, scope, new ArrayList<Object>() {
			@Override
			public boolean add(Object o) {
				print(o);
				return true;
			}

			@Override
			public boolean addAll(Collection<? extends Object> c) {
				for (Object o : c)
					print(o);
				return true;
			}
		});
	}

	/** Runs statements and returns what they output. */
	List<Object> exec(String text, Scope scope) {
		List<Object> outputs = new ArrayList<Object>();
		exec(text, scope, outputs);
		return outputs;
	}

	/** Runs statements, adding what they output to outputs. */
	void exec(String text, Scope scope, List<Object> outputs) {
		List<String> stmts = split(text);
		for (int i = 0; i < stmts.size(); i++) {
			try {
				i = statement(stmts, i, scope, outputs);
			} catch (PSError e) {
				if (scope.trap == null)
					throw e;
				Scope t = new Scope(scope);
				t.vars.put("_", e.getMessage());
				exec(scope.trap.text, t, outputs);
			}
		}
	}

	private int statement(List<String> stmts, int i, Scope scope, List<Object> outputs) {
		statement(tokens(stmts.get(i)), scope, outputs);
		return i;
	}

	/** Runs one statement; a statement after the block of a compound one runs next. */
	private void statement(List<String> t, Scope scope, List<Object> outputs) {
		if (t.isEmpty())
			return;
		String w = t.get(0).toLowerCase();
		int used = t.size();
		if (w.equals("param")) {
			used = 2;
		} else if (w.equals("if")) {
			boolean done = false;
			for (int k = 0;; k += 3) {
				if (t.get(k).equalsIgnoreCase("else")) {
					if (!done)
						exec(inner(t.get(k + 1)), scope, outputs);
					used = k + 2;
					break;
				}
				if (!done && truthy(value(exec(inner(t.get(k + 1)), scope)))) {
					exec(inner(t.get(k + 2)), scope, outputs);
					done = true;
				}
				used = k + 3;
				if (used >= t.size() || !t.get(used).toLowerCase().startsWith("else"))
					break;
			}
		} else if (w.equals("foreach")) {
			String[] head = inner(t.get(1)).split("(?i)\\s+in\\s+", 2);
			Scope loop = scope;
			for (Object item : list(value(exec(head[1], scope)))) {
				assign(head[0].trim(), item, loop);
				exec(inner(t.get(2)), loop, outputs);
			}
			used = 3;
		} else if (w.equals("try")) {
			try {
				exec(inner(t.get(1)), scope, outputs);
			} catch (PSError e) {
				Scope c = new Scope(scope);
				c.vars.put("_", e.getMessage());
				exec(inner(t.get(3)), c, outputs);
			}
			used = 4;
		} else if (w.equals("trap")) {
			scope.trap = new Block(inner(t.get(1)));
			used = 2;
		} else if (w.equals("function")) {
			fFunctions.put(t.get(1).toLowerCase(), new Block(inner(t.get(2))));
			used = 3;
		} else if (w.equals("exit")) {
			Object code = t.size() > 1 ? expression(t.subList(1, t.size()), scope) : fGlobal.get("LASTEXITCODE");
			throw new Exit(code == null ? 0 : Integer.parseInt(code.toString()));
		} else if (w.equals("throw")) {
			throw new PSError(text(expression(t.subList(1, t.size()), scope)));
		} else if (w.equals("return")) {
			if (t.size() > 1)
				eval(t.subList(1, t.size()), scope, outputs);
			throw new Return();
		} else if (t.size() > 2 && t.get(1).equals("=")) {
			List<Object> value = new ArrayList<Object>();
			eval(t.subList(2, t.size()), scope, value);
			assign(t.get(0), value(value), scope);
		} else {
			eval(t, scope, outputs);
		}
		if (used < t.size())
			statement(t.subList(used, t.size()), scope, outputs);
	}

	private void assign(String target, Object value, Scope scope) {
		if (target.toLowerCase().startsWith("$env:"))
			fEnv.put(target.substring(5).toLowerCase(), value == null ? null : text(value));
		else if (target.toLowerCase().startsWith("$global:"))
			fGlobal.vars.put(target.substring(8), value);
		else if (target.startsWith("$"))
			scope.vars.put(target.substring(1), value);
	}

	/** Evaluates a pipeline-free command or expression, adding its outputs to out. */
	void eval(List<String> t, Scope scope, List<Object> out) {
		int bar = t.lastIndexOf("|");
		if (bar > 0) {
			List<Object> in = new ArrayList<Object>();
			eval(t.subList(0, bar), scope, in);
			pipe(in, t.get(bar + 1).toLowerCase(), args(t.subList(bar + 2, t.size()), scope), scope, out);
			return;
		}
		String first = t.get(0);
		if (first.equals("&") || first.equals("."))
			call(value(primary(t.subList(1, 2), scope)), args(t.subList(2, t.size()), scope), scope, out);
		else if (isCommandName(first))
			command(first, args(t.subList(1, t.size()), scope), scope, out);
		else
			out.addAll(list(expression(t, scope)));
	}

	private static boolean isCommandName(String tok) {
		char c = tok.charAt(0);
		return Character.isLetter(c) && !tok.contains("::") && !tok.equalsIgnoreCase("-not");
	}

	/** A command that takes the output of the one before it. */
	private void pipe(List<Object> in, String name, Map<String, Object> args, Scope scope, List<Object> out) {
		for (Object item : in) {
			if (name.equals("invoke-expression") || name.equals("iex")) {
				exec(text(item), scope, out);
			} else if (name.equals("select-object") || name.equals("select")) {
				out.add(item); // the instances here hold their properties only
			} else if (name.equals("format-list") || name.equals("fl")) {
				out.addAll(format(item));
			} else if (name.equals("foreach-object") || name.equals("%")) {
				Scope s = new Scope(scope);
				s.vars.put("_", item);
				exec(((Block) positional(args).get(0)).text, s, out);
			} else {
				throw new PSError("The input object cannot be bound to any parameters for the command '" + name + "'");
			}
		}
	}

	/** Parameters of the cmdlets here that take no value. */
	private static final java.util.Set<String> SWITCHES = new java.util.HashSet<String>(
			java.util.Arrays.asList("-force", "-list", "-asplaintext", "-recurse"));

	/** Named (-Name value or bare -Switch) and positional arguments of a command. */
	private Map<String, Object> args(List<String> t, Scope scope) {
		Map<String, Object> args = new LinkedHashMap<String, Object>();
		List<Object> positional = new ArrayList<Object>();
		for (int i = 0; i < t.size(); i++) {
			String tok = t.get(i);
			if (tok.startsWith("-") && tok.length() > 1 && Character.isLetter(tok.charAt(1))) {
				boolean hasValue = i + 1 < t.size() && !SWITCHES.contains(tok.toLowerCase()) && !(t.get(i + 1).startsWith("-")
						&& t.get(i + 1).length() > 1 && Character.isLetter(t.get(i + 1).charAt(1)));
				if (!hasValue) {
					args.put(tok.substring(1).toLowerCase(), Boolean.TRUE);
					continue;
				}
				int end = valueEnd(t, ++i);
				args.put(tok.substring(1).toLowerCase(), value(primary(t.subList(i, end), scope)));
				i = end - 1;
			} else {
				int end = valueEnd(t, i);
				positional.add(value(primary(t.subList(i, end), scope)));
				i = end - 1;
			}
		}
		args.put("", positional);
		return args;
	}

	/** The end of a value that starts at i: the token and its .member accesses. */
	private static int valueEnd(List<String> t, int i) {
		int j = i + 1;
		while (j < t.size() && t.get(j).length() > 1 && t.get(j).charAt(0) == '.' && Character.isLetter(t.get(j).charAt(1)))
			j++;
		return j;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> positional(Map<String, Object> args) {
		return (List<Object>) args.get("");
	}

	private static Object arg(Map<String, Object> args, String name, int position) {
		if (args.containsKey(name))
			return args.get(name);
		List<Object> p = positional(args);
		return position >= 0 && position < p.size() ? p.get(position) : null;
	}

	/** Runs a script file or a script block with the given arguments, in a child scope. */
	private void call(Object target, Map<String, Object> args, Scope scope, List<Object> out) {
		String text;
		if (target instanceof Block) {
			text = ((Block) target).text;
		} else {
			File f = new File(String.valueOf(target));
			if (!f.isFile())
				f = new File(String.valueOf(target).replace('\\', '/'));
			if (!f.isFile())
				throw new PSError("The term '" + target + "' is not recognized as the name of a cmdlet, function, script file, or operable program.");
			text = read(f);
		}
		Scope s = new Scope(scope);
		bind(text, args, s);
		try {
			exec(text, s, out);
			if (!(target instanceof Block))
				fGlobal.vars.put("LASTEXITCODE", 0);
		} catch (Exit e) {
			if (target instanceof Block)
				throw e;
			fGlobal.vars.put("LASTEXITCODE", e.code);
		} catch (Return e) {
			// the block or script ends here
		}
	}

	private static final Pattern PARAM = Pattern.compile("^\\s*(?:#[^\\n]*\\n\\s*)*param\\s*\\(", Pattern.CASE_INSENSITIVE);
	private static final Pattern PARAM_NAME = Pattern.compile("\\$(\\w+)");

	/** Binds arguments to the names of the text's param() block; the rest go to $args. */
	private void bind(String text, Map<String, Object> args, Scope s) {
		Matcher m = PARAM.matcher(text);
		List<Object> rest = new ArrayList<Object>(positional(args));
		if (m.find()) {
			String decl = inner(group(text, m.end() - 1));
			Matcher n = PARAM_NAME.matcher(decl.replaceAll("\\[[^\\]]*\\]", ""));
			while (n.find()) {
				String name = n.group(1);
				if (name.matches("(?i)true|false|null"))
					continue;
				Object v = args.get(name.toLowerCase());
				for (String a : args.keySet())
					if (v == null && !a.isEmpty() && name.toLowerCase().startsWith(a))
						v = args.get(a);
				if (v == null && !rest.isEmpty())
					v = rest.remove(0);
				s.vars.put(name, v);
			}
		}
		s.vars.put("args", rest);
	}

	@SuppressWarnings("unchecked")
	private void command(String name, Map<String, Object> args, Scope scope, List<Object> out) {
		String n = name.toLowerCase();
		Object defaults = fGlobal.get("PSDefaultParameterValues");
		if (defaults instanceof Map)
			for (Map.Entry<String, Object> d : ((Map<String, Object>) defaults).entrySet()) {
				String[] key = d.getKey().toLowerCase().split(":", 2);
				if (key[0].equals(n) && !args.containsKey(key[1]))
					args.put(key[1], d.getValue());
			}
		if (n.equals("write-output") || n.equals("echo")) {
			out.addAll(positional(args));
		} else if (n.equals("write-host")) {
			StringBuilder sb = new StringBuilder();
			for (Object o : positional(args))
				sb.append(sb.length() > 0 ? " " : "").append(text(o));
			fOut.println(sb);
		} else if (n.equals("write-error")) {
			fErr.println(text(arg(args, "message", 0)));
		} else if (n.equals("get-host")) {
			Map<String, Object> version = new LinkedHashMap<String, Object>();
			version.put("Major", 5);
			version.put("Minor", 1);
			Map<String, Object> host = new LinkedHashMap<String, Object>();
			host.put("Name", "ConsoleHost");
			host.put("Version", version);
			out.add(host);
		} else if (n.equals("new-object") && args.containsKey("property")) { // New-Object PSObject -Property
			out.add(args.get("property"));
		} else if (n.equals("new-object")) {
			List<Object> ctor = list(arg(args, "argumentlist", 1));
			Map<String, Object> cred = new LinkedHashMap<String, Object>();
			cred.put("UserName", ctor.get(0));
			cred.put("Password", ctor.size() > 1 ? ctor.get(1) : null);
			out.add(cred);
		} else if (n.equals("convertto-securestring")) {
			out.add(arg(args, "string", 0));
		} else if (n.equals("get-module")) {
			out.addAll(modules().values());
		} else if (n.equals("import-module")) {
			String mod = text(arg(args, "name", 0));
			Map<String, Object> module = modules().get(mod.toLowerCase());
			Map<String, Object> none = new HashMap<String, Object>();
			none.put("", new ArrayList<Object>());
			call(module == null ? mod : module.get("Path"), none, fGlobal, out);
		} else if (n.equals("new-pssession")) {
			host(args.get("computername"), args.get("credential"));
			Map<String, Object> session = new LinkedHashMap<String, Object>();
			session.put("ComputerName", args.get("computername"));
			fSessionCredentials.put(session, args.get("credential"));
			out.add(session);
		} else if (n.equals("remove-pssession")) {
			// nothing is kept for a session
		} else if (n.equals("invoke-command")) {
			Object session = args.get("session");
			File remote = fRemote;
			fRemote = session instanceof Map ? host(((Map<String, Object>) session).get("ComputerName"), fSessionCredentials.get(session))
					: host(args.get("computername"), args.get("credential"));
			try {
				call(args.get("scriptblock"), args, scope, out);
			} finally {
				fRemote = remote;
			}
		} else if (n.equals("chcp")) {
			out.add("Active code page: " + text(arg(args, "codepage", 0)));
		} else if (n.equals("mode")) {
			// console size: nothing to do
		} else if (n.equals("get-wmiobject") || n.equals("gwmi")) {
			out.addAll(wmi(args));
		} else if (n.equals("get-itemproperty")) {
			out.add(registry(args));
		} else if (fFunctions.containsKey(n)) {
			call(fFunctions.get(n), args, scope, out);
		} else {
			throw new PSError("The term '" + name + "' is not recognized as the name of a cmdlet, function, script file, or operable program.");
		}
	}

	/** The modules found in the folders of $env:PSModulePath (Folder\\Name\\Name.psm1), by lower-case name. */
	private Map<String, Map<String, Object>> modules() {
		Map<String, Map<String, Object>> modules = new LinkedHashMap<String, Map<String, Object>>();
		for (String dir : text(variable("env:PSModulePath", fGlobal)).split(";")) {
			File[] folders = dir.isEmpty() ? null : new File(dir).listFiles();
			for (int i = 0; folders != null && i < folders.length; i++) {
				File psm1 = new File(folders[i], folders[i].getName() + ".psm1");
				if (psm1.isFile()) {
					Map<String, Object> module = new LinkedHashMap<String, Object>();
					module.put("Name", folders[i].getName());
					module.put("Path", psm1.getPath());
					modules.put(folders[i].getName().toLowerCase(), module);
				}
			}
		}
		return modules;
	}

	/** The data folder of a computer, after checking the credential (null: the caller's own account). */
	@SuppressWarnings("unchecked")
	private File host(Object computer, Object credential) {
		if (computer == null && fRemote != null)
			return fRemote;
		String name = computer == null || computer.toString().matches("(?i)\\.|localhost|127\\.0\\.0\\.1|") ? "localhost"
				: computer.toString();
		File dir = new File(fHosts, name);
		if (!dir.isDirectory())
			throw new PSError("The RPC server is unavailable. (Exception from HRESULT: 0x800706BA) [" + name + "]");
		if (credential == null || credential instanceof Map) {
			Map<String, Object> c = (Map<String, Object>) credential;
			String account = c == null ? System.getProperty("user.name") : c.get("UserName") + ":" + c.get("Password");
			File accounts = new File(dir, "accounts");
			if (!accounts.isFile() || !("\n" + read(accounts).replace("\r", "")).contains("\n" + account + "\n"))
				throw new PSError("Access is denied. (Exception from HRESULT: 0x80070005 (E_ACCESSDENIED)) [" + name + "]");
		}
		return dir;
	}

	private static final Pattern WQL = Pattern.compile("\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** Get-WmiObject: the instances of a class (or WQL query) from the host's wmi folder. */
	private List<Object> wmi(Map<String, Object> args) {
		File dir = host(args.get("computername"), args.get("credential"));
		String cls = text(arg(args, "class", 0));
		String props = args.containsKey("property") ? text(args.get("property")) : "*";
		String filter = args.containsKey("filter") ? text(args.get("filter")) : null;
		if (args.containsKey("query")) {
			Matcher m = WQL.matcher(text(args.get("query")));
			if (!m.matches())
				throw new PSError("Invalid query \"" + args.get("query") + "\"");
			props = m.group(1);
			cls = m.group(2);
			filter = m.group(3);
		}
		if (args.containsKey("list") && cls.equalsIgnoreCase("StdRegProv")) {
			Map<String, Object> provider = new LinkedHashMap<String, Object>();
			provider.put("Name", cls);
			provider.put("__DIR", dir);
			return list(provider);
		}
		if (args.containsKey("namespace") && !text(args.get("namespace")).matches("(?i)root(\\\\\\w+)*"))
			throw new PSError("Invalid namespace \"" + args.get("namespace") + "\"");
		File data = new File(dir, "wmi/" + cls);
		if (!data.isFile())
			throw new PSError("Invalid class \"" + cls + "\"");
		List<Object> out = new ArrayList<Object>();
		for (String record : read(data).replace("\r", "").split("\n\\s*\n")) {
			Map<String, Object> row = properties(record);
			if (row.isEmpty() || !matches(row, filter))
				continue;
			if (!props.trim().equals("*")) {
				Map<String, Object> picked = new LinkedHashMap<String, Object>();
				picked.put("__CLASS", cls);
				for (String p : props.split("\\s*,\\s*"))
					picked.put(p.trim(), row.get(p.trim()));
				row = picked;
			}
			out.add(row);
		}
		return out;
	}

	/** A WQL condition of the form Prop = 'value' [AND ...]. */
	private static boolean matches(Map<String, Object> row, String filter) {
		if (filter == null)
			return true;
		for (String c : filter.split("(?i)\\s+and\\s+")) {
			String[] kv = c.split("=", 2);
			Object v = row.get(kv[0].trim());
			if (kv.length < 2 || v == null || !v.toString().equalsIgnoreCase(kv[1].trim().replaceAll("^['\"]|['\"]$", "")))
				return false;
		}
		return true;
	}

	/** Get-ItemProperty -Path HKLM:\...: the values of one registry key of the host. */
	private Object registry(Map<String, Object> args) {
		File dir = host(args.get("computername"), args.get("credential"));
		String path = text(arg(args, "path", 0)).replace(":", "").replace('\\', '/');
		File data = new File(dir, "registry/" + path);
		if (!data.isFile())
			throw new PSError("Cannot find path '" + arg(args, "path", 0) + "' because it does not exist.");
		return properties(read(data));
	}

	private static final String[] HIVES = { "HKCR", "HKCU", "HKLM", "HKU", "HKPD", "HKCC" };

	/**
	 * A method of the registry provider StdRegProv (Get-WmiObject -List) on the key of a hive
	 * number: a key file's values are all REG_SZ, a key folder's files and folders are its subkeys.
	 */
	private static Object stdRegProv(Map<String, Object> provider, String method, List<Object> a) {
		String hive = HIVES[(int) (Long.parseLong(text(a.get(0))) - 2147483648L)];
		File key = new File((File) provider.get("__DIR"), "registry/" + hive + "/" + text(a.get(1)).replace('\\', '/'));
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("ReturnValue", key.exists() ? 0 : 2);
		if (method.equalsIgnoreCase("EnumValues") && key.isFile()) {
			Map<String, Object> values = properties(read(key));
			result.put("sNames", new ArrayList<Object>(values.keySet()));
			result.put("Types", new ArrayList<Object>(java.util.Collections.nCopies(values.size(), 1)));
		} else if (method.equalsIgnoreCase("EnumKey") && key.isDirectory()) {
			result.put("sNames", new ArrayList<Object>(java.util.Arrays.asList(key.list())));
		} else if (method.equalsIgnoreCase("GetStringValue") && key.isFile()) {
			result.put("sValue", properties(read(key)).get(text(a.get(2))));
		}
		return result;
	}

	private static Map<String, Object> properties(String text) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (String line : text.split("\r?\n")) {
			int eq = line.indexOf('=');
			if (eq > 0)
				row.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return row;
	}

	// ---- expressions

	private Object expression(List<String> t, Scope scope) {
		for (String op : new String[] { "-or", "-and", "-eq", "-ne", "+" }) {
			for (int i = t.size() - 1; i > 0; i--) {
				if (!t.get(i).equalsIgnoreCase(op))
					continue;
				Object a = expression(t.subList(0, i), scope), b = expression(t.subList(i + 1, t.size()), scope);
				if (op.equals("-or"))
					return truthy(a) || truthy(b);
				if (op.equals("-and"))
					return truthy(a) && truthy(b);
				if (op.equals("-eq"))
					return text(a).equalsIgnoreCase(text(b));
				if (op.equals("-ne"))
					return !text(a).equalsIgnoreCase(text(b));
				if (a instanceof Integer && b instanceof Integer)
					return (Integer) a + (Integer) b;
				return text(a) + text(b);
			}
		}
		if (t.get(0).equalsIgnoreCase("-not") || t.get(0).equals("!"))
			return !truthy(expression(t.subList(1, t.size()), scope));
		List<String> items = new ArrayList<String>();
		List<Object> array = new ArrayList<Object>();
		for (int i = 0; i <= t.size(); i++) {
			if (i == t.size() || t.get(i).equals(",")) {
				array.add(primary(items, scope));
				items = new ArrayList<String>();
			} else {
				items.add(t.get(i));
			}
		}
		return array.size() == 1 ? array.get(0) : array;
	}

	/** A value with member accesses: a literal, variable, (group), [type]::member or {block}. */
	@SuppressWarnings("unchecked")
	private Object primary(List<String> t, Scope scope) {
		String tok = t.get(0);
		if (tok.equals("@") && t.size() > 1) { // @{ key = value; ... }
			Map<String, Object> table = new LinkedHashMap<String, Object>();
			for (String entry : split(inner(t.get(1)))) {
				List<String> kv = tokens(entry);
				table.put(text(primary(kv.subList(0, 1), scope)), expression(kv.subList(2, kv.size()), scope));
			}
			return table;
		}
		Object v;
		char c = tok.charAt(0);
		if (c == '\'')
			v = tok.substring(1, tok.length() - 1).replace("''", "'");
		else if (c == '"')
			v = expand(tok.substring(1, tok.length() - 1), scope);
		else if (c == '$')
			v = variable(tok.substring(1), scope);
		else if (c == '(')
			v = value(exec(inner(tok), scope));
		else if (c == '{')
			v = new Block(inner(tok));
		else if (c == '[' && t.size() > 1 && !tok.contains("::")) // a cast: [uint32]$x
			return primary(t.subList(1, t.size()), scope);
		else if (c == '[')
			v = new Block(tok.toLowerCase()); // a .NET static member, called below
		else if (tok.matches("-?\\d{1,9}"))
			v = Integer.valueOf(tok);
		else
			v = tok;
		for (int i = 1; i < t.size(); i++) {
			String m = t.get(i);
			if (m.startsWith("(") && v instanceof Block)
				v = invoke(((Block) v).text, value(exec(inner(m), scope)));
			if (m.startsWith("[")) { // an index: $list[$i] or $table[$key]
				Object k = value(exec(inner(m), scope));
				v = v instanceof List ? ((List<Object>) v).get(Integer.parseInt(text(k))) : v instanceof Map ? ((Map<String, Object>) v).get(text(k)) : null;
				continue;
			}
			if (!m.startsWith("."))
				continue;
			if (v instanceof Map && ((Map<String, Object>) v).containsKey("__DIR") && i + 1 < t.size() && t.get(i + 1).startsWith("(")) {
				v = stdRegProv((Map<String, Object>) v, m.substring(1), list(expression(tokens(inner(t.get(++i))), scope)));
				continue;
			}
			if (v instanceof Block) {
				v = new Block(((Block) v).text + m.toLowerCase());
				continue;
			}
			Object next = null;
			if (v instanceof Map)
				for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
					if (e.getKey().equalsIgnoreCase(m.substring(1)))
						next = e.getValue();
			v = next;
		}
		return v;
	}

	/** The .NET static methods that the agent's commands call. */
	private static Object invoke(String method, Object arg) {
		if (method.equals("[system.convert]::frombase64string"))
			return java.util.Base64.getDecoder().decode(text(arg));
		if (method.equals("[system.text.encoding]::utf8.getstring"))
			return new String((byte[]) arg, StandardCharsets.UTF_8);
		return null;
	}

	private Object variable(String name, Scope scope) {
		if (name.toLowerCase().startsWith("env:"))
			return fEnv.containsKey(name.substring(4).toLowerCase()) ? fEnv.get(name.substring(4).toLowerCase())
					: System.getenv(name.substring(4));
		if (name.toLowerCase().startsWith("global:"))
			return fGlobal.get(name.substring(7));
		if (name.equalsIgnoreCase("true"))
			return Boolean.TRUE;
		if (name.equalsIgnoreCase("false"))
			return Boolean.FALSE;
		if (name.equalsIgnoreCase("null"))
			return null;
		return scope.get(name);
	}

	private static final Pattern VAR = Pattern.compile("\\$(env:\\w+|\\w+)");

	private String expand(String s, Scope scope) {
		Matcher m = VAR.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(text(variable(m.group(1), scope))));
		m.appendTail(sb);
		return sb.toString().replace("`n", "\n").replace("`t", "\t");
	}

	// ---- values

	private static Object value(Object o) {
		if (o instanceof List) {
			List<?> l = (List<?>) o;
			return l.isEmpty() ? null : l.size() == 1 ? l.get(0) : l;
		}
		return o;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		if (o instanceof List)
			return (List<Object>) o;
		List<Object> l = new ArrayList<Object>();
		if (o != null)
			l.add(o);
		return l;
	}

	private static boolean truthy(Object o) {
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o instanceof Integer)
			return (Integer) o != 0;
		if (o instanceof List)
			return !((List<?>) o).isEmpty();
		return o != null && !o.toString().isEmpty();
	}

	private static String text(Object o) {
		if (o == null)
			return "";
		if (o instanceof Boolean)
			return (Boolean) o ? "True" : "False";
		return o.toString();
	}

	/** Prints an output object as PowerShell's console does: maps in list form. */
	private void print(Object o) {
		for (String line : format(o))
			fOut.println(line);
	}

	@SuppressWarnings("unchecked")
	private static List<String> format(Object o) {
		List<String> lines = new ArrayList<String>();
		if (o instanceof List) {
			for (Object e : (List<Object>) o)
				lines.addAll(format(e));
		} else if (o instanceof Map) {
			int width = 0;
			for (String k : ((Map<String, Object>) o).keySet())
				width = Math.max(width, k.length());
			lines.add("");
			for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet())
				lines.add(String.format("%-" + width + "s : %s", e.getKey(), text(e.getValue())));
		} else if (o != null) {
			lines.add(text(o));
		}
		return lines;
	}

	// ---- lexing

	/** Splits a text into statements at ; and new lines outside quotes and brackets. */
	static List<String> split(String text) {
		List<String> out = new ArrayList<String>();
		int depth = 0, start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'' || c == '"') {
				i = skipString(text, i);
			} else if (c == '#' && depth == 0 && (i == 0 || Character.isWhitespace(text.charAt(i - 1)))) {
				int end = text.indexOf('\n', i);
				out.add(text.substring(start, i));
				i = end < 0 ? text.length() : end;
				start = i;
			} else if (c == '(' || c == '{' || c == '[') {
				depth++;
			} else if (c == ')' || c == '}' || c == ']') {
				depth--;
			} else if ((c == ';' || c == '\n') && depth == 0) {
				out.add(text.substring(start, i));
				start = i + 1;
			}
		}
		out.add(text.substring(Math.min(start, text.length())));
		// a block on the next line belongs to the statement before (if/else/try/catch/function)
		List<String> joined = new ArrayList<String>();
		for (String s : out) {
			String trimmed = s.trim();
			if (trimmed.isEmpty())
				continue;
			String low = trimmed.toLowerCase();
			if (!joined.isEmpty() && (trimmed.startsWith("{") || low.startsWith("else") || low.startsWith("catch")))
				joined.set(joined.size() - 1, joined.get(joined.size() - 1) + " " + trimmed);
			else
				joined.add(trimmed);
		}
		return joined;
	}

	private static int skipString(String text, int i) {
		char q = text.charAt(i);
		for (int j = i + 1; j < text.length(); j++) {
			if (text.charAt(j) == '`' && q == '"')
				j++;
			else if (text.charAt(j) == q && j + 1 < text.length() && text.charAt(j + 1) == q)
				j++;
			else if (text.charAt(j) == q)
				return j;
		}
		return text.length() - 1;
	}

	/** The bracketed group starting at index i (with its brackets). */
	static String group(String text, int i) {
		int depth = 0;
		for (int j = i; j < text.length(); j++) {
			char c = text.charAt(j);
			if (c == '\'' || c == '"')
				j = skipString(text, j);
			else if (c == '(' || c == '{' || c == '[')
				depth++;
			else if ((c == ')' || c == '}' || c == ']') && --depth == 0)
				return text.substring(i, j + 1);
		}
		return text.substring(i);
	}

	private static String inner(String group) {
		return group.substring(1, group.length() - 1);
	}

	/** Tokens of one statement: strings, $variables, groups, .members, operators and words. */
	static List<String> tokens(String s) {
		List<String> t = new ArrayList<String>();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (c == '\'' || c == '"') {
				i = skipString(s, i) + 1;
			} else if (c == '(' || c == '{' || c == '[') {
				i += group(s, i).length();
				if (c == '[' && s.startsWith("::", i)) // [Type]::Member
					for (i += 2; i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'); i++)
						;
			} else if (c == '.' && i > 0 && !Character.isWhitespace(s.charAt(i - 1)) && i + 1 < s.length()
					&& Character.isLetter(s.charAt(i + 1))) {
				for (i++; i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'); i++)
					;
			} else if (c == ',' || c == '=' || c == '&' || c == '!' || c == '+' || c == '|') {
				i++;
			} else if (c == '$') {
				for (i++; i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == ':'); i++)
					;
			} else {
				while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "(){}[],;|'\"".indexOf(s.charAt(i)) < 0
						&& !(s.charAt(i) == '.' && i > start && i + 1 < s.length() && Character.isLetter(s.charAt(i + 1))
								&& !Character.isLetterOrDigit(s.charAt(start)) && s.charAt(start) != '-'))
					i++;
				if (i == start)
					i++;
			}
			t.add(s.substring(start, i));
		}
		return t;
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new PSError(e.getMessage());
		}
	}

}
