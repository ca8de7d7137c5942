package kd.data.idi.api.external.impl;

/**
 * Base of the parameters that an external API adapter takes.
 */
public abstract class AbutmentParam {
}
