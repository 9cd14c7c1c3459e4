// Stand-in: part of a small working replacement of the object store's client library (see
// README). It evaluates a search template of the form
//   select X from <type> where <condition> [order by Fn]
// where Fn is the field of ARGS element n and Vn its value, and a condition is built of
// "Fn = Vn", "Fn <= Vn", "Fn in ( 'a', 'b' )", "and", "or" and parentheses.
package com.portal.pcm;

import com.portal.pcm.fields.FldPoid;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Search
{
	private static final Pattern	TOKEN = Pattern.compile("'[^']*'|<=|[()=,]|[^\\s()=,<']+");

	private final Vector<String>	tokens = new Vector<>();
	private final SparseArray	args;
	private int			next = 0;
	private final String		type;
	private final Predicate<FList>	condition;
	private Field<?>		orderBy;

	Search(String template, SparseArray args) throws EBufException
	{
		Matcher m = TOKEN.matcher(template);

		while (m.find())
			tokens.add(m.group());
		this.args = args;
		expect("select");
		next++;
		expect("from");
		type = tokens.get(next++);
		expect("where");
		condition = or();
		if (next < tokens.size())
		{
			expect("order");
			expect("by");
			orderBy = field(tokens.get(next++));
		}
		if (next != tokens.size())
			throw bad();
	}

	/** The objects of the type that meet the condition, in creation order or by the order field. */
	Vector<FList> run(Collection<FList> objects)
	{
		Vector<FList> found = new Vector<>();

		for (FList obj : objects)
			if (obj.getField(FldPoid.getInst()).type.equals(type) && condition.test(obj))
				found.add(obj);
		if (orderBy != null)
			found.sort((a, b) -> compare(value(a, orderBy, null), value(b, orderBy, null)));
		return found;
	}

	private Predicate<FList> or() throws EBufException
	{
		Predicate<FList> p = and();

		while (accept("or"))
			p = p.or(and());
		return p;
	}

	private Predicate<FList> and() throws EBufException
	{
		Predicate<FList> p = term();

		while (accept("and"))
			p = p.and(term());
		return p;
	}

	private Predicate<FList> term() throws EBufException
	{
		if (accept("("))
		{
			Predicate<FList> p = or();

			expect(")");
			return p;
		}

		Field<?> f = field(tokens.get(next++));

		if (accept("in"))
		{
			HashSet<String> names = new HashSet<>();

			expect("(");
			do
			{
				String name = tokens.get(next++);

				if (!name.startsWith("'"))
					throw bad();
				names.add(name.substring(1, name.length() - 1));
			} while (accept(","));
			expect(")");
			return obj -> names.contains(obj.getField(f));
		}

		boolean equal = accept("=");

		if (!equal)
			expect("<=");

		String v = tokens.get(next++);
		Object arg = element(v, 'V').fields.values().iterator().next();

		if (equal && arg instanceof Poid && ((Poid) arg).id == -1)
			return obj -> obj.getField(f) instanceof Poid && ((Poid) obj.getField(f)).type.equals(((Poid) arg).type);
		if (equal)
			return obj -> arg instanceof Poid ? arg.toString().equals(String.valueOf(value(obj, f, arg)))
				: Objects.equals(arg, value(obj, f, arg));
		return obj -> value(obj, f, arg) != null && compare(value(obj, f, arg), arg) <= 0;
	}

	/** An object's value of a field; a timestamp that it lacks reads as the epoch. */
	private static Object value(FList obj, Field<?> f, Object arg)
	{
		Object v = obj.getField(f);

		return v == null && arg instanceof Date ? new Date(0) : v;
	}

	@SuppressWarnings("unchecked")
	private static int compare(Object a, Object b)
	{
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		return ((Comparable<Object>) a).compareTo(b);
	}

	/** The field of ARGS element n, for the token "Fn". */
	private Field<?> field(String token) throws EBufException
	{
		return element(token, 'F').fields.keySet().iterator().next();
	}

	private FList element(String token, char kind) throws EBufException
	{
		FList e = null;

		if (token.charAt(0) == kind && args != null)
			e = args.elements.get(Integer.valueOf(token.substring(1)));
		if (e == null || e.fields.size() != 1)
			throw bad();
		return e;
	}

	private boolean accept(String token)
	{
		if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(token))
		{
			next++;
			return true;
		}
		return false;
	}

	private void expect(String token) throws EBufException
	{
		if (!accept(token))
			throw bad();
	}

	private static EBufException bad()
	{
		return new EBufException(0, 4, 0, 0, 0, 0, "Search.java");
	}
}
