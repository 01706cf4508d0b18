/*
 * Concrete builder that binds HttpBuilderBase's type parameter to itself and adds no behavior.
 */
package org.jalrenor.client5.http;

public class HttpBuilder extends HttpBuilderBase<HttpBuilder>{
}
