// Stand-in for the maker's JSON library: reads JSON into Java/Kotlin objects through Jackson (with its Kotlin
// module, so data classes without a no-arg constructor work); @SerializedName names a field's JSON key; unknown
// keys are ignored; empty input gives null; malformed input throws IllegalArgumentException.
package com.google.gson;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.module.kotlin.KotlinModule;
import com.google.gson.annotations.SerializedName;
import java.lang.reflect.Type;

public final class Gson {
  private static final ObjectMapper MAPPER = JsonMapper.builder()
    .annotationIntrospector(new SerializedNameIntrospector())
    .addModule(new KotlinModule.Builder().build())
    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
    .build();

  public <T> T fromJson(String json, Class<T> classOfT) {
    return fromJson(json, (Type) classOfT);
  }

  @SuppressWarnings("unchecked")
  public <T> T fromJson(String json, Type typeOfT) {
    if (json == null || json.isBlank()) return null;
    try {
      return (T) MAPPER.readValue(json, MAPPER.getTypeFactory().constructType(typeOfT));
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(e.getOriginalMessage(), e);
    }
  }

  /** Reads @SerializedName as the JSON name of a field. */
  private static final class SerializedNameIntrospector extends JacksonAnnotationIntrospector {
    @Override
    public PropertyName findNameForDeserialization(Annotated a) {
      SerializedName name = _findAnnotation(a, SerializedName.class);
      return name != null ? PropertyName.construct(name.value()) : super.findNameForDeserialization(a);
    }
  }
}
