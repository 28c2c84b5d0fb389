/*
 * A request whose body is the JSON text in param; HttpRequestTask sends it as application/json.
 */
package tech.belnevex.core.http;

public class JsonRequest extends Request {
    public String param;
}
