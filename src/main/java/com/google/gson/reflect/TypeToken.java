package com.google.gson.reflect;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Represents a generic type {@code T}. Java doesn't yet provide a way to
 * represent generic types, so this class does. Forces clients to create a
 * subclass of this class which enables retrieval the type information even at
 * runtime.
 *
 * <p>For example, to create a type literal for {@code List<String>}, you can
 * create an empty anonymous inner class:
 *
 * <p>
 * {@code TypeToken<List<String>> list = new TypeToken<List<String>>() {};}
 *
 * <p>This syntax cannot be used to create type literals that have wildcard
 * parameters, such as {@code Class<?>} or {@code List<? extends CharSequence>}.
 */
public class TypeToken<T> {

	/**
	 * Derived from type in both constructors, so equals, which compares only type, never needs to
	 * check it.
	 */
	final Class<? super T> rawType;
	final Type type;
	/**
	 * Computed once because type is final. hashCode returns this cached value.
	 */
	final int hashValue;

	/**
	 * Constructs a new type literal. Derives represented class from type
	 * parameter.
	 * 
	 * <p>
	 * Clients create an empty anonymous subclass. Doing so embeds the type
	 * parameter in the anonymous class's type hierarchy so we can reconstitute
	 * it at runtime despite erasure.
	 */
	protected TypeToken() {
		// getClass() is the caller's anonymous subclass, whose generic superclass carries the
		// actual argument for T.
		this.type = this.getSuperclassTypeParameter(this.getClass());
		this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
		this.hashValue = this.type.hashCode();
	}

	TypeToken(Type type) {
		// A null type is rejected. Canonicalizing here matches the protected constructor, so
		// equals and the cached hash always see the same form.
		this.type = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
		this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
		this.hashValue = this.type.hashCode();
	}

	public static TypeToken<?> get(Type type) {
		return new TypeToken<Object>(type);
	}

	/**
	 * Returns the type from super class's type parameter in {@link $Gson$Types#canonicalize(Type)
	 * canonical form}.
	 */
	static Type getSuperclassTypeParameter(Class<?> subclass) {
		Type superclass = subclass.getGenericSuperclass();
		// A subclass written without a type argument has a plain Class as its generic superclass,
		// so there is nothing to read.
		if (superclass instanceof Class) {
			throw new RuntimeException("Missing type parameter.");
		}
		ParameterizedType parameterized = (ParameterizedType) superclass;
		// Index 0 is the single parameter T.
		return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
	}

	/**
	 * Constructs a type literal.
	 */
	public static <T> TypeToken<T> get(Class<T> type) {
		return new TypeToken<T>(type);
	}

	/**
	 * Returns the raw (non-generic) type for this type.
	 */
	public final Class<? super T> getRawType() {
		return rawType;
	}

	/**
	 * Gets underlying {@code type}.
	 */
	public final Type getType() {
		return type;
	}

	/**
	 * Returns {@code true} if {@code o} is a {@code TypeToken} with the same
	 * type as this type.
	 */
	@Override
	public final boolean equals(Object o) {
		// Equal tokens share a type and therefore a hash, which keeps the hashCode contract.
		return o instanceof TypeToken && $Gson$Types.equals(type, ((TypeToken<?>) o).type);
	}

	@Override
	public final int hashCode() {
		return hashValue;
	}

	@Override
	public final String toString() {
		return $Gson$Types.typeToString(type);
	}

}
