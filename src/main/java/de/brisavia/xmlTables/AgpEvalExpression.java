package de.brisavia.xmlTables;

import de.brisavia.tableView.AgpDataCube;

import java.util.ArrayList;

/**
 * Evaluates an arithmetic expression of one value x: the "eval" of an XML table item (x is the
 * value of the cube element the item's key names, e.g. "x/1000" or "(x-100)*2") and the
 * ShrinkEvaluator of a map (x is a region's value, e.g. "sqrt(abs(x))"). Numbers, x, + - * / ^,
 * unary minus, parentheses and the functions abs, sqrt, exp, log (natural), log10, min, max are
 * understood. The expression is parsed once, in the constructor; one that cannot be parsed is
 * reported on the console and leaves the values unchanged.
 */
public class AgpEvalExpression {

	/** A parsed (sub)expression */
	private interface Node {
		double eval(double x);
	}

	private final String expression;
	private Node root;

	/** cube element whose value is read for the item (see AgpDataCube.evaluate) */
	private int index;
	/** position of the item in its dimension */
	private int iItem;

	/**
	 * @param agpDataCube
	 *            the cube the values come from (the expression reads only x, which the cube
	 *            passes to evaluate)
	 * @param expression
	 *            the expression of x
	 */
	public AgpEvalExpression(AgpDataCube agpDataCube, String expression) {
		this.expression = expression;
		try {
			pos = 0;
			root = parseSum();
			skipBlanks();
			if (pos < expression.length())
				throw new IllegalArgumentException("unexpected '" + expression.charAt(pos) + "' at " + (pos + 1));
		} catch (RuntimeException e) {
			System.out.println("Expression '" + expression + "' cannot be evaluated: " + e.getMessage());
			root = null;
		}
	}

	/**
	 * @param f
	 *            the value of x
	 * @return the value of the expression, f if the expression could not be parsed
	 */
	public float evaluate(float f) {
		if (root == null)
			return f;
		return (float) root.eval(f);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getiItem() {
		return iItem;
	}

	public void setiItem(int iItem) {
		this.iItem = iItem;
	}

	@Override
	public String toString() {
		return expression;
	}

	// ---- recursive descent parser ----

	private int pos;

	private void skipBlanks() {
		while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos)))
			pos++;
	}

	private boolean eat(char c) {
		skipBlanks();
		if (pos < expression.length() && expression.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	/** sum := product (('+'|'-') product)* */
	private Node parseSum() {
		Node left = parseProduct();
		while (true) {
			if (eat('+')) {
				final Node l = left, r = parseProduct();
				left = new Node() {
					public double eval(double x) {
						return l.eval(x) + r.eval(x);
					}
				};
			} else if (eat('-')) {
				final Node l = left, r = parseProduct();
				left = new Node() {
					public double eval(double x) {
						return l.eval(x) - r.eval(x);
					}
				};
			} else
				return left;
		}
	}

	/** product := unary (('*'|'/') unary)* */
	private Node parseProduct() {
		Node left = parseUnary();
		while (true) {
			if (eat('*')) {
				final Node l = left, r = parseUnary();
				left = new Node() {
					public double eval(double x) {
						return l.eval(x) * r.eval(x);
					}
				};
			} else if (eat('/')) {
				final Node l = left, r = parseUnary();
				left = new Node() {
					public double eval(double x) {
						return l.eval(x) / r.eval(x);
					}
				};
			} else
				return left;
		}
	}

	/** power := primary ('^' unary)? (right-associative, binds tighter than a sign: -x^2 = -(x^2)) */
	private Node parsePower() {
		final Node base = parsePrimary();
		if (eat('^')) {
			final Node exp = parseUnary();
			return new Node() {
				public double eval(double x) {
					return Math.pow(base.eval(x), exp.eval(x));
				}
			};
		}
		return base;
	}

	/** unary := ('-'|'+') unary | power */
	private Node parseUnary() {
		if (eat('-')) {
			final Node n = parseUnary();
			return new Node() {
				public double eval(double x) {
					return -n.eval(x);
				}
			};
		}
		if (eat('+'))
			return parseUnary();
		return parsePower();
	}

	/** primary := number | x | function '(' sum (',' sum)* ')' | '(' sum ')' */
	private Node parsePrimary() {
		skipBlanks();
		if (eat('(')) {
			Node n = parseSum();
			if (!eat(')'))
				throw new IllegalArgumentException("')' expected at " + (pos + 1));
			return n;
		}
		if (pos >= expression.length())
			throw new IllegalArgumentException("unexpected end");
		char c = expression.charAt(pos);
		if (Character.isDigit(c) || c == '.') {
			int start = pos;
			while (pos < expression.length()
					&& (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.'))
				pos++;
			// exponent as in 1e-3
			if (pos < expression.length() && (expression.charAt(pos) == 'e' || expression.charAt(pos) == 'E')) {
				int save = pos;
				pos++;
				if (pos < expression.length() && (expression.charAt(pos) == '+' || expression.charAt(pos) == '-'))
					pos++;
				if (pos < expression.length() && Character.isDigit(expression.charAt(pos))) {
					while (pos < expression.length() && Character.isDigit(expression.charAt(pos)))
						pos++;
				} else
					pos = save;
			}
			final double value = Double.parseDouble(expression.substring(start, pos));
			return new Node() {
				public double eval(double x) {
					return value;
				}
			};
		}
		if (Character.isLetter(c)) {
			int start = pos;
			while (pos < expression.length() && Character.isLetterOrDigit(expression.charAt(pos)))
				pos++;
			final String name = expression.substring(start, pos).toLowerCase();
			if (name.equals("x")) {
				return new Node() {
					public double eval(double x) {
						return x;
					}
				};
			}
			if (!eat('('))
				throw new IllegalArgumentException("unknown name '" + name + "'");
			final ArrayList<Node> args = new ArrayList<Node>();
			args.add(parseSum());
			while (eat(','))
				args.add(parseSum());
			if (!eat(')'))
				throw new IllegalArgumentException("')' expected at " + (pos + 1));
			return function(name, args);
		}
		throw new IllegalArgumentException("unexpected '" + c + "' at " + (pos + 1));
	}

	private static Node function(final String name, final ArrayList<Node> args) {
		final Node a = args.get(0);
		final int n = args.size();
		if (n == 1) {
			if (name.equals("abs"))
				return new Node() {
					public double eval(double x) {
						return Math.abs(a.eval(x));
					}
				};
			if (name.equals("sqrt"))
				return new Node() {
					public double eval(double x) {
						return Math.sqrt(a.eval(x));
					}
				};
			if (name.equals("exp"))
				return new Node() {
					public double eval(double x) {
						return Math.exp(a.eval(x));
					}
				};
			if (name.equals("log") || name.equals("ln"))
				return new Node() {
					public double eval(double x) {
						return Math.log(a.eval(x));
					}
				};
			if (name.equals("log10"))
				return new Node() {
					public double eval(double x) {
						return Math.log10(a.eval(x));
					}
				};
		} else if (n == 2) {
			final Node b = args.get(1);
			if (name.equals("min"))
				return new Node() {
					public double eval(double x) {
						return Math.min(a.eval(x), b.eval(x));
					}
				};
			if (name.equals("max"))
				return new Node() {
					public double eval(double x) {
						return Math.max(a.eval(x), b.eval(x));
					}
				};
		}
		throw new IllegalArgumentException("unknown function " + name + " with " + n + " argument(s)");
	}
}
