/*
 * Carries the url, method, headers and expected result class name that HttpRequestTask reads.
 */
package tech.belnevex.core.http;

import java.util.Map;

public class Request {
    public static final String GET = "GET";
    public static final String POST = "POST";

    public String url;
    public String method;
    public Map<String, String> headers;
    public String returnType;
}
