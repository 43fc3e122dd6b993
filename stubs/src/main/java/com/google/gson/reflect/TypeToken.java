// Stand-in for the maker's JSON library: captures a generic type, written as an anonymous subclass
// (`object : TypeToken<List<String>>() {}.type`).
package com.google.gson.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {
  private final Type type;

  protected TypeToken() {
    Type superclass = getClass().getGenericSuperclass();
    if (!(superclass instanceof ParameterizedType parameterized) || parameterized.getRawType() != TypeToken.class) {
      throw new IllegalStateException("TypeToken must be created as an anonymous subclass with a type argument");
    }
    type = parameterized.getActualTypeArguments()[0];
  }

  public final Type getType() {
    return type;
  }
}
