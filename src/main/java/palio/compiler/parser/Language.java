/*
 * Compiles page source into a LinkedList of literal strings and call objects by recursive descent,
 * with a Parser cursor moving over the source string. Module methods are chosen at compile time by
 * reflection from the static types of the compiled arguments and wrapped in MethodCaller. Object
 * runs become PObjectByIdCaller or PObjectByCodeCaller, and arithmetic becomes calls of the palio
 * module's _add and _multiply methods. Per-thread state lasts across compilations until the caller
 * resets it with clearImports and getAndClearLocalTypes: the resolved modules, the static types of
 * "@" locals, and the compression flag.
 */
package palio.compiler.parser;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import palio.Instance;
import palio.PalioException;
import palio.compiler.MethodCaller;
import palio.compiler.MethodCallerNoOutput;
import palio.compiler.PObjectByCodeCaller;
import palio.compiler.PObjectByIdCaller;
import palio.compiler.PalioCode;

/**
 * The page language: text with commands. $module.method(args) or $method(args) (the palio
 * module) calls a module method, $#12(args) or $#code(args) runs an object, $$ is a '$', and a
 * command followed by ';' prints nothing. Arguments are literals, [arrays], {blocks}, nested
 * calls written without '$', and sums and products of them.
 */
public class Language
{
	/**
	 * The Language object holds no fields, and all compilation state lives in ThreadLocals, so
	 * threads compiling at once do not see each other's imports or local types.
	 */
	public static final Language htmlPalioLanguage = new Language();

	/** Static types of the locals set with a literal "@name" in this compilation. */
	private static final ThreadLocal<HashMap<String, Class>> localTypes = new ThreadLocal<HashMap<String, Class>>()
	{
		// Each thread gets its own map the first time it asks.
		protected HashMap<String, Class> initialValue()
		{
			return new HashMap<String, Class>();
		}
	};

	/** The module objects resolved in this compilation, by name. */
	private static final ThreadLocal<HashMap<String, Object>> imports = new ThreadLocal<HashMap<String, Object>>()
	{
		protected HashMap<String, Object> initialValue()
		{
			return new HashMap<String, Object>();
		}
	};

	/**
	 * While unset (null), text is not compressed, because text() compares the flag with
	 * Boolean.TRUE.
	 */
	private static final ThreadLocal<Boolean> compression = new ThreadLocal<Boolean>();

	/** The type of the null literal, which fits any reference parameter. */
	private static final Class NULL = Void.class;

	/** What a parse gives: the compiled list. */
	public static final class Result
	{
		public final Object result;

		Result(Object result)
		{
			this.result = result;
		}
	}

	public static HashMap<String, Class> getAndClearLocalTypes()
	{
		// The copy is returned, so clearing the thread's map does not empty the caller's result.
		HashMap<String, Class> types = new HashMap<String, Class>(localTypes.get());
		localTypes.get().clear();
		return types;
	}

	public static void clearImports()
	{
		imports.get().clear();
	}

	/**
	 * Gives its argument; an object run as a command without output is compiled as a call of it.
	 */
	public static Object value(Object value)
	{
		// Used as a static identity method, so noOutput can wrap a value that is not a
		// MethodCaller as a call of this method.
		return value;
	}

	public static void setCompression(boolean compress)
	{
		// The flag stays set for this thread until it is set again.
		compression.set(Boolean.valueOf(compress));
	}

	/**
	 * Parses text from pos up to the terminator ('\0' for the end of the source).
	 */
	public Result parseExecutable(String src, int pos, char terminator) throws PalioException
	{
		// A fresh Parser per call keeps the cursor local. With a terminator, parsing stops just
		// past it.
		Parser p = new Parser(src, pos);
		return new Result(p.text(terminator));
	}

	/** A compiled argument and its static type. */
	private static final class Expr
	{
		final Object value;
		/**
		 * The static type drives overload choice and the Long-versus-BigDecimal choice for
		 * arithmetic. The null literal has the NULL type.
		 */
		final Class type;
		/**
		 * True only for quoted strings, numbers, true, false and null written directly. Only such
		 * a first argument starting with "@" is tracked as a local.
		 */
		final boolean literal;

		Expr(Object value, Class type, boolean literal)
		{
			this.value = value;
			this.type = type;
			this.literal = literal;
		}
	}

	private static final class Parser
	{
		private final String src;
		/**
		 * Advanced by every parsing method. Methods that find no match restore it, so the
		 * characters are read again as text.
		 */
		private int pos;

		Parser(String src, int pos)
		{
			this.src = src;
			this.pos = pos;
		}

		private PalioException error(String message, int at)
		{
			int line = 1, column = 1;
			for (int i = 0; i < at && i < src.length(); i++)
			{
				if (src.charAt(i) == '\n')
				{
					line++;
					column = 1;
				}
				else
					column++;
			}
			return new PalioException(message + " at line " + line + ", column " + column);
		}

		private char peek()
		{
			// '\0' at the end makes every following character test fail without a bounds check.
			return pos < src.length() ? src.charAt(pos) : '\0';
		}

		private void skipSpace()
		{
			while (pos < src.length() && Character.isWhitespace(src.charAt(pos)))
				pos++;
		}

		private static boolean identStart(char c)
		{
			return Character.isLetter(c) || c == '_';
		}

		private String ident()
		{
			int start = pos;
			while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_'))
				pos++;
			return src.substring(start, pos);
		}

		/* ******** text ******** */

		LinkedList text(char terminator) throws PalioException
		{
			int start = pos;
			boolean compress = Boolean.TRUE.equals(compression.get());
			LinkedList list = new LinkedList();
			StringBuilder text = new StringBuilder();
			// Counts braces in literal text only for blocks. In "x{y}z}" the inner pair is kept as
			// text and the last '}' ends the block. Braces inside a command's arguments are
			// consumed by command() and not counted here.
			int depth = 0;
			while (pos < src.length())
			{
				char c = src.charAt(pos);
				// The check comes before the depth update, so a '}' at depth 0 ends the block
				// instead of going negative.
				if (terminator != '\0' && c == terminator && depth == 0)
				{
					pos++;
					flush(list, text);
					return list;
				}
				if (terminator == '}' && c == '{')
					depth++;
				else if (terminator == '}' && c == '}')
					depth--;
				if (c == '$')
				{
					// "$$" gives a single '$' and is never parsed as a command.
					if (pos + 1 < src.length() && src.charAt(pos + 1) == '$')
					{
						text.append('$');
						pos += 2;
						continue;
					}
					int at = pos;
					Object command = command();
					if (command != null)
					{
						flush(list, text);
						list.add(command);
						continue;
					}
					// Not a command: the '$' and what follows are kept as literal text. For
					// example, "$price" with no '(' prints as written.
					pos = at;
				}
				// In compressed mode, a run of whitespace in text becomes one space, so "a \n\t b"
				// gives "a b". Quoted strings in arguments are not affected.
				if (compress && Character.isWhitespace(c))
				{
					while (pos < src.length() && Character.isWhitespace(src.charAt(pos)))
						pos++;
					text.append(' ');
					continue;
				}
				text.append(c);
				pos++;
			}
			// Reaching the end inside a block is an error reported one character before where text
			// began, which for {…} arguments is the opening brace.
			if (terminator != '\0')
				throw error("Unclosed block", start - 1);
			flush(list, text);
			return list;
		}

		/**
		 * Empty runs are never added, so the list holds no empty strings.
		 */
		private static void flush(LinkedList list, StringBuilder text)
		{
			if (text.length() > 0)
			{
				list.add(text.toString());
				text.setLength(0);
			}
		}

		/**
		 * A command at a '$', or null when the '$' starts none.
		 */
		private Object command() throws PalioException
		{
			// at is the position of the '$', used for error messages.
			int at = pos++;
			Expr call;
			if (peek() == '#')
			{
				call = objectCall();
				if (call == null)
					return null;
			}
			else if (identStart(peek()))
			{
				String first = ident();
				String second = null;
				// A dot counts only when a letter or '_' follows, so "see $x." leaves the trailing
				// period as text.
				if (peek() == '.' && pos + 1 < src.length() && identStart(src.charAt(pos + 1)))
				{
					pos++;
					second = ident();
				}
				// A name without an argument list is not a command. The caller rewinds and prints
				// it as text.
				if (peek() != '(')
					return null;
				// A single name calls a method of the palio module.
				call = second == null ? call("palio", first, at) : call(first, second, at);
			}
			else
				return null;
			if (peek() == ';')
			{
				pos++;
				// A trailing ';' turns the call into one without output.
				return noOutput(call.value);
			}
			return call.value;
		}

		private static Object noOutput(Object call) throws PalioException
		{
			try
			{
				if (call instanceof MethodCaller)
				{
					MethodCaller mc = (MethodCaller) call;
					// Same target, method and arguments, rebuilt as a call without output.
					return new MethodCallerNoOutput(mc.getTarget(), mc.getMethod(), mc.getParams());
				}
				// Object runs are wrapped as a static call of value with the caller as its only
				// argument and a null target.
				return new MethodCallerNoOutput(null, Language.class.getMethod("value", Object.class), new Object[] {call});
			}
			catch (NoSuchMethodException e)
			{
				throw new PalioException(e);
			}
		}

		/**
		 * #12, #12(args), #code or #code(args), at the '#'.
		 */
		private Expr objectCall() throws PalioException
		{
			int at = pos++;
			Object caller;
			if (Character.isDigit(peek()))
			{
				int start = pos;
				while (Character.isDigit(peek()))
					pos++;
				// A digit string too long for a Long throws NumberFormatException rather than
				// PalioException.
				Long id = new Long(src.substring(start, pos));
				caller = new PObjectByIdCaller(id, optionalArgs());
			}
			else if (identStart(peek()))
			{
				int start = pos;
				while (Character.isLetterOrDigit(peek()) || peek() == '_' || peek() == '.')
					pos++;
				// Codes may contain dots, but trailing dots are handed back. "$#menu.top." gives
				// the code "menu.top", and the final '.' stays as text.
				while (src.charAt(pos - 1) == '.')
					pos--;
				String code = src.substring(start, pos);
				caller = new PObjectByCodeCaller(code, optionalArgs());
			}
			else
			{
				// The '#' is not consumed, so command() returns null and the text is printed as
				// written.
				pos = at;
				return null;
			}
			// Typed Object, so in the strict pass an object run fits only Object parameters. The
			// loose pass lets it fit any reference parameter.
			return new Expr(caller, Object.class, false);
		}

		private Object[] optionalArgs() throws PalioException
		{
			// Without parentheses the arguments are null, and ParamsContainer.prepareParams passes
			// them on as null.
			if (peek() != '(')
				return null;
			List<Expr> args = args();
			Object[] values = new Object[args.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = args.get(i).value;
			return values;
		}

		/**
		 * (e1, e2, ...) at the '('.
		 */
		private List<Expr> args() throws PalioException
		{
			int at = pos;
			pos++;
			List<Expr> args = new ArrayList<Expr>();
			skipSpace();
			if (peek() == ')')
			{
				pos++;
				return args;
			}
			for (;;)
			{
				args.add(expression());
				skipSpace();
				if (peek() == ',')
				{
					pos++;
					continue;
				}
				if (peek() == ')')
				{
					pos++;
					return args;
				}
				// At the end of input the error points at the opening '('; otherwise it points at
				// the unexpected character.
				throw error(pos >= src.length() ? "Unclosed parenthesis" : "',' or ')' expected", pos >= src.length() ? at : pos);
			}
		}

		/* ******** expressions ******** */

		private Expr expression() throws PalioException
		{
			int at = pos;
			Expr first = term();
			skipSpace();
			if (peek() != '+' && peek() != '-')
				return first;
			List<Expr> operands = new ArrayList<Expr>();
			List<Boolean> signs = new ArrayList<Boolean>();
			operands.add(first);
			// signs runs parallel to operands, and the first operand always counts as positive. "a
			// - b + c" gives [true, false, true].
			signs.add(Boolean.TRUE);
			while (peek() == '+' || peek() == '-')
			{
				// The operator is consumed before term() runs, so "5 -1" is a subtraction, not 5
				// followed by the literal -1.
				signs.add(Boolean.valueOf(src.charAt(pos++) == '+'));
				operands.add(term());
				skipSpace();
			}
			// Long arithmetic only when every operand's static type is exactly Long. "1 + 2" calls
			// _addLong, while "1 + 2.5" or a call returning Object calls _addBigDecimal.
			boolean allLong = allOf(operands, Long.class);
			return arithmetic(allLong ? "_addLong" : "_addBigDecimal", operands, signs, true, at);
		}

		private Expr term() throws PalioException
		{
			int at = pos;
			Expr first = factor();
			skipSpace();
			if (peek() != '*' && peek() != '/')
				return first;
			List<Expr> operands = new ArrayList<Expr>();
			List<Boolean> signs = new ArrayList<Boolean>();
			operands.add(first);
			signs.add(Boolean.TRUE);
			boolean division = false;
			while (peek() == '*' || peek() == '/')
			{
				boolean multiply = src.charAt(pos++) == '*';
				// One '/' anywhere forces BigDecimal, so "6 / 3" calls _multiplyBigDecimal with
				// signs [true, false].
				division |= !multiply;
				signs.add(Boolean.valueOf(multiply));
				operands.add(factor());
				skipSpace();
			}
			if (!division && allOf(operands, Long.class))
				return arithmetic("_multiplyLong", operands, signs, false, at);
			return arithmetic("_multiplyBigDecimal", operands, signs, true, at);
		}

		private static boolean allOf(List<Expr> operands, Class type)
		{
			for (Expr e : operands)
				if (e.type != type)
					return false;
			return true;
		}

		private Expr arithmetic(String method, List<Expr> operands, List<Boolean> signs, boolean withSigns, int at) throws PalioException
		{
			Object[] values = new Object[operands.size()];
			boolean[] agg = new boolean[signs.size()];
			for (int i = 0; i < values.length; i++)
			{
				values[i] = operands.get(i).value;
				agg[i] = signs.get(i).booleanValue();
			}
			// Every operator needs the palio module, which must exist in the current instance.
			Object palio = module("palio", at);
			try
			{
				Method m = withSigns ? palio.getClass().getMethod(method, Object[].class, boolean[].class)
						: palio.getClass().getMethod(method, Object[].class);
				Object[] params = withSigns ? new Object[] {values, agg} : new Object[] {values};
				// The reflected return type becomes the static type that outer expressions and
				// calls use for their choices.
				return new Expr(new MethodCaller(palio, m, params), m.getReturnType(), false);
			}
			catch (NoSuchMethodException e)
			{
				throw error("No method palio." + method, at);
			}
		}

		private Expr factor() throws PalioException
		{
			skipSpace();
			int at = pos;
			char c = peek();
			if (c == '"' || c == '\'')
				return new Expr(string(c), String.class, true);
			// A leading '-' followed by a digit makes a negative literal, but only at the start of
			// a factor.
			if (Character.isDigit(c) || (c == '-' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1))))
				return number();
			if (c == '(')
			{
				pos++;
				Expr e = expression();
				skipSpace();
				if (peek() != ')')
					throw error("Unclosed parenthesis", at);
				pos++;
				// Parentheses only group, and the inner expression is returned unchanged.
				return e;
			}
			if (c == '[')
			{
				pos++;
				List<Object> items = new ArrayList<Object>();
				skipSpace();
				if (peek() == ']')
					pos++;
				else
					for (;;)
					{
						// Only the item values are kept. The array's static type is Object[]
						// whatever the items are.
						items.add(expression().value);
						skipSpace();
						if (peek() == ',')
							pos++;
						else if (peek() == ']')
						{
							pos++;
							break;
						}
						else
							throw error(pos >= src.length() ? "Unclosed bracket" : "',' or ']' expected", pos >= src.length() ? at : pos);
					}
				return new Expr(items.toArray(), Object[].class, false);
			}
			if (c == '{')
			{
				pos++;
				LinkedList block = text('}');
				// The block is compiled into its own list here, not at run time.
				return new Expr(new PalioCode(block), PalioCode.class, false);
			}
			if (c == '#')
			{
				// A '#' that starts no object run falls through and ends in the "Unexpected '#'"
				// error.
				Expr e = objectCall();
				if (e != null)
					return e;
			}
			if (identStart(c))
			{
				String first = ident();
				// true, false and null are reserved words, and null gets the NULL type, which fits
				// any reference parameter.
				if (first.equals("true") || first.equals("false"))
					return new Expr(Boolean.valueOf(first), Boolean.class, true);
				if (first.equals("null"))
					return new Expr(null, NULL, true);
				String second = null;
				// Unlike in text, a dot here always separates the module from the method.
				if (peek() == '.')
				{
					pos++;
					second = ident();
				}
				// A bare name is an error, because there are no variables, only calls.
				if (peek() != '(')
					throw error("'(' expected", pos);
				return second == null ? call("palio", first, at) : call(first, second, at);
			}
			throw error(pos >= src.length() ? "Unexpected end" : "Unexpected '" + c + "'", pos);
		}

		private String string(char quote) throws PalioException
		{
			int at = pos++;
			StringBuilder sb = new StringBuilder();
			while (pos < src.length())
			{
				char c = src.charAt(pos++);
				if (c == quote)
					return sb.toString();
				if (c == '\\' && pos < src.length())
				{
					char n = src.charAt(pos++);
					// \n and \t become newline and tab; any other escaped character is taken
					// literally, so \" gives " and \\ gives \.
					sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
				}
				else
					sb.append(c);
			}
			// A backslash as the very last character is kept as written, and the string is still
			// reported as unclosed.
			throw error("Unclosed string", at);
		}

		private Expr number()
		{
			int start = pos;
			if (peek() == '-')
				pos++;
			while (Character.isDigit(peek()))
				pos++;
			// A fraction needs a digit after the dot: "3.5" becomes BigDecimal, while "3." gives
			// Long 3 and leaves the dot.
			if (peek() == '.' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1)))
			{
				pos++;
				while (Character.isDigit(peek()))
					pos++;
				return new Expr(new BigDecimal(src.substring(start, pos)), BigDecimal.class, true);
			}
			// Too many digits throws NumberFormatException.
			return new Expr(new Long(src.substring(start, pos)), Long.class, true);
		}

		/* ******** calls ******** */

		private Object module(String name, int at) throws PalioException
		{
			// Each module is looked up in the instance once per thread until clearImports is
			// called.
			HashMap<String, Object> imported = imports.get();
			Object module = imported.get(name);
			if (module == null)
			{
				module = Instance.getCurrent().getInstance().getModule(name);
				if (module == null)
					throw error("Unknown module " + name, at);
				imported.put(name, module);
			}
			return module;
		}

		/**
		 * module.method(args) at the '(': the method is chosen now, by the static types of the
		 * arguments.
		 */
		private Expr call(String moduleName, String methodName, int at) throws PalioException
		{
			Object module = module(moduleName, at);
			List<Expr> args = args();
			Method m = choose(module.getClass(), methodName, args, at);
			// The error names the argument types, for example "No method palio.foo(String, null)".
			if (m == null)
				throw error("No method " + moduleName + "." + methodName + signature(args), at);
			Object[] params = new Object[args.size()];
			for (int i = 0; i < params.length; i++)
				params[i] = args.get(i).value;
			Class type = m.getReturnType();
			// Tracks palio locals written with a literal name. setParam("@x", 5) records Long, so
			// a later getParam("@x") is typed Long instead of its declared return type, and
			// getParam("@x") + 1 compiles to _addLong.
			if (moduleName.equals("palio") && args.size() > 0 && args.get(0).literal && args.get(0).value instanceof String
					&& ((String) args.get(0).value).startsWith("@"))
			{
				String local = (String) args.get(0).value;
				if ((methodName.equals("setParam") || methodName.equals("setLocalParam")) && args.size() == 2)
					localTypes.get().put(local, args.get(1).type);
				else if ((methodName.equals("getParam") || methodName.equals("getLocalParam")) && args.size() == 1
						&& localTypes.get().get(local) != null)
					type = localTypes.get().get(local);
			}
			// Primitive return types are boxed, so an int result is typed Integer and a long
			// result Long, matching the wrapper types that fits and allOf compare.
			return new Expr(new MethodCaller(module, m, params), type.isPrimitive() ? box(type) : type, false);
		}

		private static String signature(List<Expr> args)
		{
			StringBuilder sb = new StringBuilder("(");
			for (int i = 0; i < args.size(); i++)
				sb.append(i > 0 ? ", " : "").append(args.get(i).type == NULL ? "null" : args.get(i).type.getSimpleName());
			return sb.append(')').toString();
		}

		private Method choose(Class cls, String methodName, List<Expr> args, int at) throws PalioException
		{
			List<Method> candidates = new ArrayList<Method>();
			// A method declared with a leading underscore is found by its name without the
			// underscore. Bridge methods and methods declared by Object are never candidates.
			for (Method m : cls.getMethods())
				if ((m.getName().equals(methodName) || m.getName().equals("_" + methodName))
						&& m.getParameterTypes().length == args.size() && !m.isBridge()
						&& Modifier.isPublic(m.getModifiers()) && m.getDeclaringClass() != Object.class)
					candidates.add(m);
			Method m = mostSpecific(candidates, args, false, methodName, at);
			// The loose pass runs only when the strict pass finds nothing, so an exact fit always
			// wins over an Object-typed argument.
			return m != null ? m : mostSpecific(candidates, args, true, methodName, at);
		}

		private Method mostSpecific(List<Method> candidates, List<Expr> args, boolean loose, String methodName, int at) throws PalioException
		{
			List<Method> fitting = new ArrayList<Method>();
			for (Method m : candidates)
				if (fits(m, args, loose))
					fitting.add(m);
			List<Method> best = new ArrayList<Method>();
			for (Method m : fitting)
			{
				// A method is kept unless another fitting method is strictly more specific. Two
				// methods with identical parameter types, such as name and _name, are both kept,
				// and the call is reported as ambiguous.
				boolean maximal = true;
				for (Method o : fitting)
					if (o != m && moreSpecific(o, m) && !moreSpecific(m, o))
						maximal = false;
				if (maximal)
					best.add(m);
			}
			if (best.size() > 1)
				throw error("Ambiguous call of " + methodName + signature(args), at);
			return best.isEmpty() ? null : best.get(0);
		}

		private static boolean fits(Method m, List<Expr> args, boolean loose)
		{
			Class[] types = m.getParameterTypes();
			for (int i = 0; i < types.length; i++)
			{
				Class arg = args.get(i).type;
				// The null literal fits any reference parameter and no primitive parameter.
				if (arg == NULL)
				{
					if (types[i].isPrimitive())
						return false;
				}
				else if (!box(types[i]).isAssignableFrom(arg) && !(loose && arg == Object.class && !types[i].isPrimitive()))
					return false;
			}
			return true;
		}

		private static boolean moreSpecific(Method a, Method b)
		{
			Class[] ta = a.getParameterTypes(), tb = b.getParameterTypes();
			// a is more specific than b when each of its parameter types fits b's. For example,
			// (Long) is more specific than (Object).
			for (int i = 0; i < ta.length; i++)
				if (!box(tb[i]).isAssignableFrom(box(ta[i])))
					return false;
			return true;
		}

		private static Class box(Class c)
		{
			if (!c.isPrimitive())
				return c;
			if (c == boolean.class) return Boolean.class;
			if (c == long.class) return Long.class;
			if (c == int.class) return Integer.class;
			if (c == double.class) return Double.class;
			if (c == float.class) return Float.class;
			if (c == char.class) return Character.class;
			if (c == byte.class) return Byte.class;
			if (c == short.class) return Short.class;
			// Only void remains here, so a void method is typed Object.
			return Object.class;
		}
	}
}
