package com.inet.plugin.extensionpoint.abstracts;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

/**
 * Base of the extensions that a {@link com.inet.plugin.client.ClientPlugin} sends to the client. An extension is
 * sent as JSON together with its class name, so the fields of a subclass are its data; subclasses must be
 * annotated with {@link JsonData} too and must be loadable on the client.
 */
@InternalApi
@JsonData
public abstract class AbstractExtension
{
}
