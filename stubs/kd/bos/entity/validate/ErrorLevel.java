// Stand-in for the host platform: how grave a reported error is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
