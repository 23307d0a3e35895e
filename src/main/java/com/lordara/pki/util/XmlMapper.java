package com.lordara.pki.util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML file into objects by rules bound to element paths ("root/child/grandchild").
 * The rules work on a stack of objects whose bottom is the root given to readXml. At an
 * element's start its rules run in the order they were added; at its end in reverse order.
 */
public class XmlMapper {

	private Map<String, List<Action>> rules = new HashMap<String, List<Action>>();

	/** What a rule does at the start and at the end of its element. */
	private abstract static class Action {
		void start(Context ctx, Attributes attrs) throws Exception {}
		void end(Context ctx) throws Exception {}
	}

	/** The state of one readXml run. */
	private static class Context {
		Deque<Object> objects = new ArrayDeque<Object>();
		Deque<String[]> params = new ArrayDeque<String[]>();
		String body;
	}

	/**
	 * Binds an action made by objectCreate, addChild, methodSetter or methodParam to the
	 * elements at path.
	 */
	public void addRule(String path, Object action) {
		List<Action> list = rules.get(path);
		if (list == null) {
			list = new ArrayList<Action>();
			rules.put(path, list);
		}
		list.add((Action) action);
	}

	/** Pushes a new instance of cls (no-arg constructor) at the start; pops it at the end. */
	public Object objectCreate(final String cls) {
		return new Action() {
			void start(Context ctx, Attributes attrs) throws Exception {
				ctx.objects.push(Class.forName(cls).getDeclaredConstructor().newInstance());
			}
			void end(Context ctx) {
				ctx.objects.pop();
			}
		};
	}

	/** At the end calls method(top) on the object below the top, typed by paramCls. */
	public Object addChild(final String method, final String paramCls) {
		return new Action() {
			void end(Context ctx) throws Exception {
				Object child = ctx.objects.pop();
				Object parent = ctx.objects.peek();
				ctx.objects.push(child);
				parent.getClass().getMethod(method, Class.forName(paramCls)).invoke(parent, child);
			}
		};
	}

	/**
	 * At the end calls method on the top object: with the trimmed body text when nParams is 0,
	 * else with the nParams Strings that methodParam rules collected (null where unset).
	 */
	public Object methodSetter(final String method, final int nParams) {
		return new Action() {
			void start(Context ctx, Attributes attrs) {
				if (nParams > 0)
					ctx.params.push(new String[nParams]);
			}
			void end(Context ctx) throws Exception {
				Object top = ctx.objects.peek();
				Object[] args = nParams > 0 ? ctx.params.pop() : new String[] { ctx.body };
				Class<?>[] types = new Class<?>[args.length];
				for (int i = 0; i < types.length; i++)
					types[i] = String.class;
				Method m = top.getClass().getMethod(method, types);
				m.invoke(top, args);
			}
		};
	}

	/** Puts the element's attribute attr as parameter i of the enclosing methodSetter. */
	public Object methodParam(final int i, final String attr) {
		return new Action() {
			void start(Context ctx, Attributes attrs) {
				ctx.params.peek()[i] = attrs.getValue(attr);
			}
		};
	}

	/** Parses file with the JDK's SAX parser, with root at the bottom of the object stack. */
	public void readXml(File file, Object root) throws Exception {
		final Context ctx = new Context();
		ctx.objects.push(root);
		DefaultHandler handler = new DefaultHandler() {
			private Deque<String> paths = new ArrayDeque<String>();
			private Deque<StringBuilder> bodies = new ArrayDeque<StringBuilder>();

			public void startElement(String uri, String local, String qName, Attributes attrs)
					throws SAXException {
				String path = paths.isEmpty() ? qName : paths.peek() + "/" + qName;
				paths.push(path);
				bodies.push(new StringBuilder());
				List<Action> list = rules.get(path);
				if (list == null)
					return;
				try {
					for (Action a : list)
						a.start(ctx, attrs);
				} catch (Exception e) {
					throw new SAXException(e);
				}
			}

			public void characters(char[] ch, int start, int length) {
				bodies.peek().append(ch, start, length);
			}

			public void endElement(String uri, String local, String qName) throws SAXException {
				String path = paths.pop();
				ctx.body = bodies.pop().toString().trim();
				List<Action> list = rules.get(path);
				if (list == null)
					return;
				try {
					for (int i = list.size() - 1; i >= 0; i--)
						list.get(i).end(ctx);
				} catch (Exception e) {
					throw new SAXException(e);
				}
			}
		};
		SAXParserFactory.newInstance().newSAXParser().parse(file, handler);
	}
}
