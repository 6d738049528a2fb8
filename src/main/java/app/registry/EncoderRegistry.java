package app.registry;

import com.google.firebase.encoders.d_2;

/**
 * Registration interface for encoders of specific classes.
 */
public interface EncoderRegistry {
  /**
   * Registers a given {@link d_2} for objects of the given {@link Class}.
   *
   * @param clazz the {@link Class} for which this encoder is being registered.
   * @param encoder the {@link d_2} for objects of the {@link Class}
   * @return the current configuration.
   */
  EncoderRegistry registerEncoder(Class clazz, d_2 encoder);
}
