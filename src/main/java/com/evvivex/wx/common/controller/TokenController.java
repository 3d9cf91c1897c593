/*
 * Exposes two HTTP endpoints under /wx. Each reads request parameters through RequestUtils, hands
 * them to the injected token service and turns the returned message into a JSON string. The token
 * endpoint passes only appId. The ticket endpoint also passes the page url and the ticket type.
 */
package com.evvivex.wx.common.controller;

import com.evvivex.msg.ReturnMsg;
import com.evvivex.web.utils.RequestMap;
import com.evvivex.web.utils.RequestUtils;
import com.evvivex.wx.common.services.ITokenService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/wx")
public class TokenController {

    @Autowired
    private ITokenService tokenSrv;

    /**
     * 获取微信接口调用凭证
     *
     * @param request
     * @param response
     * @return
     */
    @RequestMapping("/v1.0/token")
    public String getWxToken(HttpServletRequest request, HttpServletResponse response) {
        RequestMap param = RequestUtils.getRequest(request);
        ReturnMsg msg = tokenSrv.getToken(param.get("appId"));
        return RequestUtils.return2Json(msg);
    }

    /**
     * 获取微信jssdk调用凭证
     *
     * @param request
     * @param response
     * @return
     */
    @RequestMapping("/v1.0/ticket")
    public String getWxTicket(HttpServletRequest request, HttpServletResponse response) {
        RequestMap param = RequestUtils.getRequest(request);
        // A missing url or type is passed on unchanged; the service falls back to jsapi when type
        // is empty, but it signs whatever url it receives.
        ReturnMsg msg = this.tokenSrv.getTicket(param.get("appId"), param.get("url"), param.get("type"));
        return RequestUtils.return2Json(msg);
    }
}
