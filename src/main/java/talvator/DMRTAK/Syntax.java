/*
 * Enumerates three schema syntax kinds, in the ordinal order PROTO2, PROTO3, EDITIONS.
 */
package talvator.DMRTAK;

public enum Syntax {
  PROTO2,
  PROTO3,
  EDITIONS
}
