/*
 * Exposes mini-program endpoints under /mini that collect request parameters and delegate to
 * IMiniService. They cover login by code, phone-number authorization, an image built from page and
 * scene, and a token-removal endpoint. The two image endpoints share getImageByte, which builds a
 * WxUnlimited from request fields and takes the image bytes from the service result. One endpoint
 * returns the bytes Base64-encoded inside the JSON message; the other returns them as a raw JPEG
 * body.
 */
package com.evvivex.wx.mini.controller;

import com.evvivex.msg.Return;
import com.evvivex.msg.ReturnMsg;
import com.evvivex.utils.StrUtils;
import com.evvivex.web.utils.RequestMap;
import com.evvivex.web.utils.RequestUtils;
import com.evvivex.wx.mini.services.IMiniService;
import com.evvivex.wx.pojo.WxUnlimited;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Base64;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/mini")
public class WxController {

    @Autowired
    private IMiniService wxService;

    /**
     * 小程序登陆 根据code 获取openid等信息
     *
     * @param request
     * @param response
     * @return
     */
    @RequestMapping("/v1.0/openid.controller")
    public String getOpenId(HttpServletRequest request, HttpServletResponse response) {
        RequestMap param = RequestUtils.getRequest(request);
        // The whole parameter map and the request are passed along with code and appId, so the
        // service can read further fields.
        ReturnMsg msg = wxService.getOpenId(param.get("code"), param.get("appId"), param, request);
        return RequestUtils.return2Json(msg);
    }

    /**
     * 小程序手机号授权
     *
     * @param request
     * @param response
     * @return
     */
    @RequestMapping("/v1.0/getPhoneNumber.do")
    public String getPhoneNumber(HttpServletRequest request, HttpServletResponse response) {
        RequestMap param = RequestUtils.getRequest(request);
        ReturnMsg msg = wxService.getPhoneNumber(param.get("code"), param.get("appId"));
        return RequestUtils.return2Json(msg);
    }






    @RequestMapping("/v1.0/getUnlimited4Base64.do")
    public String getUnlimited4Base64(HttpServletRequest request, HttpServletResponse response) {
        byte[] image = getImageByte(request);
        Return msg = new Return();
        // Base64 lets the binary image travel inside the JSON data table under the key base64.
        msg.getDataTable().put("base64", Base64.getEncoder().encodeToString(image));
        return RequestUtils.return2Json(msg.msg());
    }

    @RequestMapping("/v1.0/getUnlimited.do")
    public ResponseEntity<byte[]> getUnlimited(HttpServletRequest request, HttpServletResponse response) {
        byte[] image = getImageByte(request);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.IMAGE_JPEG);
        // Responds with status 201 and an image/jpeg content type, with the bytes as the body.
        return new ResponseEntity<>(image, headers, HttpStatus.CREATED);
    }

    private byte[] getImageByte(HttpServletRequest request) {
        Map<String, Object> requestMap = RequestUtils.getRequestMap(request);
        String pages = StrUtils.trimStr(requestMap.get("pages"));
        String scene = StrUtils.trimStr(requestMap.get("scene"));
        String agentCode = StrUtils.trimStr(requestMap.get("agent_code"));
        String agentName = StrUtils.trimStr(requestMap.get("agent_name"));
        String organId = StrUtils.trimStr(requestMap.get("organ_id"));
        String organName = StrUtils.trimStr(requestMap.get("organ_name"));

        // When no scene is given, one is built from the agent and organ fields; for example,
        // agent_code A1 and organ_id 9 give WX_A1_9.
        if (StrUtils.isNull(scene)) {
            scene = "WX_" + agentCode + "_" + organId;
        }

        WxUnlimited agentUnlimited = new WxUnlimited();
        agentUnlimited.setPages(pages);
        agentUnlimited.setScene(scene);
        agentUnlimited.setOrganId(organId);
        agentUnlimited.setOrganName(organName);
        agentUnlimited.setAgentCode(agentCode);
        agentUnlimited.setAgentName(agentName);

        // The appId comes from the same request map and is trimmed before lookup, while the other
        // fields go into the WxUnlimited.
        ReturnMsg msg = wxService.getUnlimited(StrUtils.trimStr(requestMap.get("appId")), agentUnlimited);

        // Reads the bytes that the service stored under the image key of its data table.
        return (byte[]) msg.getDataTable().get("image");
    }


    /**
     * 移除token，仅返回成功结果
     *
     * @param request
     * @param response
     * @return
     */
    @RequestMapping("/v1.0/removeToken")
    public String removeToken(HttpServletRequest request, HttpServletResponse response) {
        // Returns a default success message without reading the request parameters.
        return RequestUtils.return2Json(new Return().msg());
    }
}
