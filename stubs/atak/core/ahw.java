// Stand-in for the TAK host: the obfuscated annotation that CameraActivity puts on a parameter.
package atak.core;

public @interface ahw {
}
