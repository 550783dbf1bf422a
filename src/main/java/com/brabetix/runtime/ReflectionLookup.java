/*
 * Resolves classes and public methods by name and falls back to a substitute name from a static
 * table when the direct lookup fails. Both lookups first try the name as given. Only on failure do
 * they build a key, encode it with shiftChars and look up the substitute name in _myTable, which
 * the static initializer fills once when the class loads. When the table has no entry, the
 * original exception is rethrown, so callers see the same failure they would see without the
 * table.
 */
package com.brabetix.runtime;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class ReflectionLookup {

	/**
	 * Written only by the static initializer and read by both lookups afterwards; Hashtable's
	 * methods are synchronized.
	 */
	private static Hashtable _myTable;

	/**
	 * Encodes a key by shifting each character from 12 to 127 up by 11, modulo 128; other
	 * characters stay unchanged. For example, 'a' (97) becomes 108 ('l'), and 'z' (122) becomes
	 * 133 & 127 = 5. Keys in the table must already be in this encoded form, because every lookup
	 * passes through here.
	 */
	private static final String shiftChars(String s) {
		char[] charArray = s.toCharArray();
		int index = charArray.length;
		index -= 1;
		while (index >= 0) {
			char c = charArray[index];
			// The mask test holds only for characters up to 127, so together with the lower bound
			// it skips the control characters 0 to 11 and everything outside ASCII.
			if ((c > 11)
					&& ((c | '\u007f') == '\u007f')) {
				// The & 127 wraps results above 127 back to the start of the range, so each result
				// stays within 0 to 127.
				int result = (c + 11) & 127;
				charArray[index] = (char) result;
			}
			index -= 1;
		}
		return new String(charArray);
	}

	/**
	 * Returns the public method with the given name and parameter types. If none exists, it
	 * returns the method named by the table entry for a key built from the class, name and
	 * parameter types. The second getMethod call can throw its own NoSuchMethodException.
	 */
	public static Method findMethod(Class object, String name,
			Class[] types) throws NoSuchMethodException {
		try {
			return object.getMethod(name, types);
		} catch (NoSuchMethodException e) {
			// Build the lookup key "ClassName/method(Ltype;...)" for a renamed method
			StringBuffer keyStr = new StringBuffer(object.getName());
			keyStr.append('/').append(name).append('(');
			// With null types the key ends in "()", and null elements are left out. For class p.C,
			// method m and one String parameter, the key before encoding is
			// "p.C/m(Ljava/lang/String;)": the class keeps its dots, while parameter types use
			// slashes.
			if (types != null) {
				int i = 0;
				int length = types.length;
				while (i < length) {
					Class t = types[i];
					if (t != null) {
						keyStr.append('L').append(t.getName().replace('.', '/'))
								.append(';');
					}
					i += 1;
				}
			}
			keyStr.append(')');
			String newName = (String) _myTable.get(shiftChars(keyStr.toString()));
			if (newName != null) {
				// The substitute is looked up with the same parameter types, so only the name
				// differs.
				return object.getMethod(newName, types);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Class.forName here uses the class loader of ReflectionLookup and initializes the class it
	 * loads.
	 */
	public static Class loadClass(String name) throws ClassNotFoundException {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Unlike findMethod, the key is just the encoded class name, with no signature.
			String newName = (String) _myTable.get(shiftChars(name));
			if (newName != null) {
				return Class.forName(newName);
			} else {
				throw e;
			}
		}
	}

	static {
		// Filled locally and assigned to _myTable only at the end. If a key is put more than once,
		// Hashtable keeps the value from the last put.
		Hashtable hashtable = new Hashtable();

		hashtable.put("",
				"iaik.pki.certretriever.a");
		hashtable.put("",
				"iaik.pki.store.certinfo.c");
		hashtable.put("",
				"iaik.pki.certretriever.b");
		hashtable.put(
				"",
				"iaik.pki.store.revocation.d");
		hashtable
				.put("",
						"iaik.pki.pathvalidation.b");
		hashtable.put("",
				"iaik.pki.store.certinfo.d");
		hashtable.put("",
				"iaik.pki.pathvalidation.r");
		hashtable.put("",
				"iaik.logging.a");
		hashtable.put("",
				"iaik.pki.store.cache.e");
		hashtable.put("", "");
		hashtable.put("",
				"iaik.pki.pathvalidation.k");
		hashtable.put(
				"",
				"iaik.pki.revocation.f");
		hashtable
				.put("",
						"iaik.pki.store.certstore.indexeddirectory.d");
		hashtable
				.put("",
						"iaik.pki.pathvalidation.h");
		hashtable
				.put("",
						"iaik.pki.store.certstore.indexeddirectory.m");
		hashtable.put("",
				"iaik.pki.pathvalidation.j");
		hashtable.put("",
				"iaik.pki.store.certinfo.b");
		hashtable
				.put("",
						"iaik.pki.store.certstore.indexeddirectory.g");
		hashtable
				.put("",
						"iaik.pki.store.certstore.indexeddirectory.p");
		hashtable.put("",
				"iaik.pki.config.xml.b");
		hashtable
				.put("",
						"iaik.pki.store.certstore.indexeddirectory.k");
		hashtable
				.put("",
						"com.brabetix.runtime.a");
		hashtable
				.put("",
						"iaik.pki.store.certstore.indexeddirectory.l");
		hashtable
				.put("",
						"iaik.pki.pathvalidation.p");
		hashtable.put(
				"",
				"iaik.pki.revocation.g");
		hashtable
				.put("",
						"iaik.pki.store.certstore.indexeddirectory.h");
		hashtable.put("",
				"iaik.pki.store.cache.c");
		hashtable.put("",
				"iaik.pki.pathvalidation.g");
		hashtable.put("",
				"iaik.pki.config.xml.a");
		hashtable
				.put("",
						"iaik.pki.store.truststore.directorytruststore.a");
		hashtable.put(
				"",
				"iaik.pki.pathconstruction.a");
		hashtable.put("",
				"iaik.pki.config.plain.a");
		hashtable.put(
				"",
				"iaik.pki.store.revocation.e");
		hashtable.put(
				"",
				"iaik.pki.store.revocation.a");
		hashtable.put(
				"",
				"iaik.pki.pathvalidation.q");
		hashtable.put("",
				"iaik.pki.pathvalidation.a");
		hashtable.put("",
				"iaik.pki.pathvalidation.e");
		hashtable
				.put("",
						"com.brabetix.runtime.b");
		hashtable.put(
				"",
				"iaik.pki.revocation.h");
		hashtable.put("",
				"iaik.pki.store.cache.a");
		hashtable
				.put("",
						"iaik.pki.store.certstore.indexeddirectory.o");
		hashtable.put(
				"",
				"iaik.pki.store.revocation.f");
		hashtable.put("",
				"iaik.pki.pathvalidation.i");
		hashtable.put("",
				"iaik.pki.store.cache.f");
		hashtable
				.put("",
						"iaik.pki.store.certstore.indexeddirectory.j");
		hashtable.put("",
				"iaik.pki.pathvalidation.l");
		hashtable.put("",
				"iaik.pki.pathvalidation.d");
		hashtable
				.put("",
						"iaik.pki.store.certstore.indexeddirectory.e");
		hashtable.put(
				"",
				"iaik.pki.revocation.e");
		hashtable
				.put("",
						"iaik.pki.store.certstore.indexeddirectory.n");
		hashtable.put("",
				"iaik.pki.pathvalidation.n");
		hashtable
				.put("",
						"iaik.pki.store.certstore.indexeddirectory.f");
		hashtable.put(
				"",
				"iaik.pki.pathconstruction.c");
		hashtable.put(
				"",
				"iaik.pki.revocation.d");
		hashtable
				.put("",
						"iaik.pki.store.certstore.indexeddirectory.a");
		hashtable.put("",
				"iaik.pki.store.certinfo.a");
		hashtable.put("",
				"iaik.pki.pathvalidation.m");
		hashtable.put("",
				"iaik.pki.pathvalidation.c");
		hashtable.put(
				"",
				"iaik.pki.revocation.b");
		hashtable
				.put("",
						"iaik.pki.store.certstore.indexeddirectory.b");
		hashtable.put("",
				"iaik.pki.pathvalidation.o");
		hashtable.put(
				"",
				"iaik.pki.revocation.i");
		hashtable.put(
				"",
				"iaik.pki.revocation.c");
		hashtable.put("",
				"iaik.pki.pathvalidation.f");
		hashtable.put(
				"",
				"iaik.pki.revocation.a");
		hashtable.put(
				"",
				"iaik.pki.store.revocation.b");
		hashtable
				.put("",
						"iaik.pki.store.certstore.indexeddirectory.i");
		hashtable.put("",
				"iaik.pki.config.plain.b");
		hashtable.put(
				"",
				"iaik.pki.store.revocation.g");
		hashtable.put("",
				"iaik.pki.store.cache.d");
		hashtable.put(
				"",
				"iaik.pki.pathconstruction.b");
		hashtable
				.put("",
						"iaik.pki.store.certstore.indexeddirectory.c");
		hashtable.put(
				"",
				"iaik.pki.store.revocation.c");
		hashtable.put("",
				"iaik.pki.config.plain.c");
		hashtable.put("",
				"iaik.pki.store.cache.b");
		hashtable.put(
				"",
				"iaik.pki.store.revocation.h");

		_myTable = hashtable;
	}

}
