package im.crisp.client.internal.serialization;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Transient fields adaptable class.
 * Allow implementation to read transient fields during deserialization and write them before serialization.
 *
 * @param <C> Class to be adapted.
 */
public abstract class TransientFieldFactory<C> implements TypeAdapterFactory {
  private final Class<C> clazz;

  /*default*/ TransientFieldFactory(Class<C> clazz) {
    this.clazz = clazz;
  }

  /**
   * Wraps the adapter Gson would otherwise use. getDelegateAdapter skips this factory, so the
   * delegate does the normal field mapping and this wrapper only edits the tree.
   */
  private TypeAdapter<C> createAdapter(Gson gson, TypeToken<C> type) {
    final TypeAdapter<C> delegate = gson.getDelegateAdapter(this, type);
    final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
    return new TypeAdapter<C>() {
      @Override
      public void write(JsonWriter out, C value) throws IOException {
        // Building a tree first lets writeTransient add fields before anything is written out.
        JsonElement json = delegate.toJsonTree(value);
        writeTransient(value, json);
        elementAdapter.write(out, json);
      }

      @Override
      public C read(JsonReader in) throws IOException {
        // The same tree goes to readTransient, so fields the delegate skipped can still be read.
        JsonElement json = elementAdapter.read(in);
        C value = delegate.fromJsonTree(json);
        readTransient(json, value);
        return value;
      }
    };
  }

  @SuppressWarnings("unchecked")
  @Override
  public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    // Matches the exact class only. Subclasses and other types get null here and fall through to
    // other factories.
    return type.getRawType() == clazz ? (TypeAdapter<T>) createAdapter(gson, (TypeToken<C>) type) : null;
  }

  /**
   * Implementation callback used to read transient fields.
   *
   * @param json  Json element.
   * @param value Deserialized object corresponding to json element.
   */
  protected abstract void readTransient(JsonElement json, C value);

  /**
   * Implementation callback used to write transient fields.
   *
   * @param value Object to be serialized.
   * @param json  Json element corresponding to serialized object. Expected to be edited in order to add transient fields.
   */
  protected abstract void writeTransient(C value, JsonElement json);
}
