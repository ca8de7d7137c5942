// Stand-in for the host platform's class of the same name (used as a type only).
package kd.bos.entity.api;

/**
 * The context of a web-API request.
 */
public class WebApiContext {
}
