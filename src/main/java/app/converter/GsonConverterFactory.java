package app.converter;

import b4.e_2;
import b4.n_2;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Objects;

import k3.a0_2;
import k3.c0_2;

/**
 * a builds converters that write values as JSON request bodies. b builds converters that read JSON
 * response bodies.
 */
public final class GsonConverterFactory extends e_2.a_2 {
  /**
   * Create an instance using a default {@link Gson} instance for conversion.
   */
  public static GsonConverterFactory create() {
    return create(new Gson());
  }

  /**
   * Create an instance using {@code gson} for conversion.
   */
  public static GsonConverterFactory create(Gson gson) {
    // A null gson is rejected here, not at the first conversion.
    Objects.requireNonNull(gson, "gson == null");
    return new GsonConverterFactory(gson);
  }

  private final Gson gson;

  private GsonConverterFactory(Gson gson) {
    this.gson = gson;
  }

  @Override
  public e_2<?, a0_2> a(Type type,
      Annotation[] parameterAnnotations, Annotation[] methodAnnotations, n_2 retrofit) {
    // The annotations are ignored. The adapter depends only on the declared type.
    TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
    return new GsonRequestBodyConverter<>(gson, adapter);
  }

  @Override
  public e_2<c0_2, ?> b(Type type, Annotation[] annotations,
      n_2 retrofit) {
    TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
    return new GsonResponseBodyConverter<>(gson, adapter);
  }
}
