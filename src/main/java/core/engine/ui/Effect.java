/*
 * Engine UI class with no fields or methods.
 */
package core.engine.ui;

public class Effect {
}
