/*
 * A request whose body is the form fields in param; HttpRequestTask sends them as
 * application/x-www-form-urlencoded.
 */
package tech.belnevex.core.http;

import java.util.Map;

public class FormRequest extends Request {
    public Map<String, String> param;
}
