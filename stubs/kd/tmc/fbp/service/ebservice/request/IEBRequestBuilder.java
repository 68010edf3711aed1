// Replacement for the treasury common module, which no registry serves: builds the body of a request to the bank-enterprise service.
package kd.tmc.fbp.service.ebservice.request;

import com.alibaba.fastjson.JSONObject;

public interface IEBRequestBuilder {
    JSONObject getRequestBody();
}
