// Stand-in for the maker's JSON library: malformed JSON, or JSON that does not fit the requested type.
package com.google.gson;

public class JsonSyntaxException extends RuntimeException {
  public JsonSyntaxException(String message, Throwable cause) {
    super(message, cause);
  }
}
