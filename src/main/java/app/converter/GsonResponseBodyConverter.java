package app.converter;

import b4.e_2;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import k3.c0_2;

final class GsonResponseBodyConverter<T> implements e_2<c0_2, T> {
  private final Gson gson;
  private final TypeAdapter<T> adapter;

  GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  @Override public T convert(c0_2 value) throws IOException {
    // Gson's reader is used so its configured leniency applies.
    JsonReader jsonReader = gson.newJsonReader(value.d());
    try {
      return adapter.read(jsonReader);
    } finally {
      // The body is closed whether reading succeeds or throws.
      value.close();
    }
  }
}
