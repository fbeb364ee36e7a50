package com.britefen.app.model;

/**
 * A structured chat reply. A message body that parses as a JSON object is one of these, and the
 * recent list shows it as "..." instead of its text.
 */
public class ChatResponse {
}
