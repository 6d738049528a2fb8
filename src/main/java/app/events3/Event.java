package app.events3;

import com.google.firebase.components.E_2;

/**
 * Event with a type and a payload, both required to be non-null.
 */
public class Event {

  /**
   * Both fields are final, so an event never changes after construction; the payload object itself
   * still can.
   */
  private final Class type;
  private final Object payload;
  
  /**
   * Constructs an {@link Event} object.
   *
   * @param eventType Event type
   * @param payload Event payload
   */
  public Event(final Class<Object> eventType, final Object payload) {
    this.type = E_2.b(eventType);
    this.payload = E_2.b(payload);
  }

  /**
   * Returns the payload of the event.
   *
   * @return Event payload
   */
  public Object getPayload() {
    return payload;
  }

  /**
   * Returns the type of the event.
   *
   * @return Event type
   */
  public Class getType() {
    return type;
  }

  @Override
  public String toString() {
    // Class.toString prints the type as "class Name" or "interface Name".
    return String.format("Event{type: %s, payload: %s}", type, payload);
  }
}
