/*
 * Exposes HTTP endpoints under /wx that read request parameters, hand them to IWxService and send
 * back either the service's ReturnMsg as JSON or raw image bytes. Login, phone-number lookup,
 * token fetch and token removal all take the JSON path. The mini program code endpoint instead
 * builds a WxUnlimited from the parameters and returns the image the service puts in its data
 * table.
 */
package com.evvivex.wx.controller;

import com.evvivex.msg.Return;
import com.evvivex.msg.ReturnMsg;
import com.evvivex.utils.StrUtils;
import com.evvivex.web.utils.RequestUtils;
import com.evvivex.wx.pojo.WxUnlimited;
import com.evvivex.wx.services.IWxService;

import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("singleAppWxController")
@RequestMapping("/wx")
public class WxController {
	@Autowired
	private IWxService wxService;
	/**
	 * Passes the request along with the login code so the service can log the user in against this
	 * same request.
	 */
	@RequestMapping("/v1.0/getOpenId.controller")
	public String getOpenId(HttpServletRequest request,HttpServletResponse response) {
		String code=RequestUtils.getRequestMap(request,"code");
		ReturnMsg msg=wxService.getOpenId(code,request);
		return RequestUtils.return2Json(msg);
	}
	@RequestMapping("/v1.0/getPhoneNumber.do")
	public String getPhoneNumber(HttpServletRequest request,HttpServletResponse response) {
		String code=RequestUtils.getRequestMap(request,"code");
		ReturnMsg msg=wxService.getPhoneNumber(code);
		return RequestUtils.return2Json(msg);
	}
	/**
	 * Gives back whatever getToken yields, either the cached access token or a freshly fetched
	 * one.
	 */
	@RequestMapping("/v1.0/getWxToken")
	public String getWxToken() {
		ReturnMsg msg=wxService.getToken();
		return RequestUtils.return2Json(msg);
	}
	@RequestMapping("/v1.0/getUnlimited.do")
	public ResponseEntity<byte[]> getUnlimited(HttpServletRequest request,HttpServletResponse response) {
		Map<String, Object> requestMap=RequestUtils.getRequestMap(request);
		String pages=StrUtils.trimStr(requestMap.get("pages"));
		String scene=StrUtils.trimStr(requestMap.get("scene"));
		String agentCode=StrUtils.trimStr(requestMap.get("agent_code"));
		String agentName=StrUtils.trimStr(requestMap.get("agent_name"));
		String organId=StrUtils.trimStr(requestMap.get("organ_id"));
		String organName=StrUtils.trimStr(requestMap.get("organ_name"));
		// With no scene given, one is built from the agent and organ values; for example,
		// agent_code A01 and organ_id 8600 give "WX_A01_8600".
		if(StrUtils.isNull(scene)) scene="WX_"+agentCode+"_"+organId;
		WxUnlimited agentUnlimited=new WxUnlimited();
		agentUnlimited.setPages(pages);
		agentUnlimited.setScene(scene);
		agentUnlimited.setOrganId(organId);
		agentUnlimited.setOrganName(organName);
		agentUnlimited.setAgentCode(agentCode);
		agentUnlimited.setAgentName(agentName);
		HttpHeaders headers=new HttpHeaders();
		// JPEG matches the "jpg" encoding the service uses when it writes captions onto the code
		// image.
		headers.setContentType(MediaType.IMAGE_JPEG);
		ReturnMsg msg=wxService.getUnlimited(agentUnlimited);
		// The body is whatever the service stored under "image", and the status is always 201.
		byte[] image=(byte[]) msg.getDataTable().get("image");
		return new ResponseEntity<byte[]>(image,headers,HttpStatus.CREATED);
	}
	/**
	 * Drops the cached token so the next getToken call fetches a new one, then replies with a
	 * default Return message.
	 */
	@RequestMapping("/v1.0/removeToken")
	public String removeToken(HttpServletRequest request,HttpServletResponse response) {
		wxService.removeToken();
		return RequestUtils.return2Json(new Return().msg());
	}
}
