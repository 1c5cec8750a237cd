package app.converter;

import b4.e_2;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import k3.a0_2;
import k3.u_2;
import u3.c_2;

final class GsonRequestBodyConverter<T> implements e_2<T, a0_2> {
  private static final u_2 JSON_MEDIA_TYPE =
          u_2.c("application/json; charset=UTF-8");
  private static final Charset UTF_8 = Charset.forName("UTF-8");

  private final Gson gson;
  private final TypeAdapter<T> adapter;

  GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  @Override public a0_2 convert(T value) throws IOException {
    c_2 buffer = new c_2();
    // Encodes as UTF-8 to match the charset declared in the media type.
    Writer writer = new OutputStreamWriter(buffer.R(), UTF_8);
    // Gson's own writer is used so its configured settings, such as null serialization and HTML
    // escaping, apply.
    JsonWriter jsonWriter = gson.newJsonWriter(writer);
    adapter.write(jsonWriter, value);
    // Closing flushes the writer into the buffer. It must happen before the buffered content is
    // taken, or trailing bytes can be lost.
    jsonWriter.close();
    return a0_2.d(JSON_MEDIA_TYPE, buffer.V());
  }
}
