/*
 * Carries out mini-program operations against the WeChat API and returns each result or failure in
 * a ReturnMsg. It exchanges a login code for the openid and then finds, registers and logs in the
 * user. It fetches a phone number and builds a mini-program code image with two caption lines.
 * Every outbound call uses the injected proxy HTTP helper when one is present, otherwise the
 * static HttpUtils. Phone and image requests first obtain an access token from the token service,
 * while the login exchange sends the app secret itself.
 */
package com.evvivex.wx.mini.services.impl;

import com.evvivex.context.ThreadLocalContext;
import com.evvivex.context.pojo.User;
import com.evvivex.msg.Return;
import com.evvivex.msg.ReturnMsg;
import com.evvivex.repository.core.AbsModelRepository;
import com.evvivex.utils.HttpUtils;
import com.evvivex.utils.HttpUtilsException;
import com.evvivex.utils.JsonUtils;
import com.evvivex.utils.StrUtils;
import com.evvivex.web.utils.RequestMap;
import com.evvivex.wx.common.services.impl.TokenServiceImpl;
import com.evvivex.wx.config.WxApp;
import com.evvivex.wx.config.WxConfig;
import com.evvivex.wx.mini.services.IMiniService;
import com.evvivex.wx.pojo.WxUnlimited;
import com.evvivex.wx.user.IWxUserService;
import com.evvivex.wx.utils.IProxyHttpUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiniServiceImpl implements IMiniService {
	
	/**
	 * Supplies the API base URL and, through getApp(appId), each app's appid and secret.
	 */
	@Autowired
	private WxConfig config;
	
	/**
	 * Optional: without it, getOpenId returns only the WeChat response and getPhoneNumber stores
	 * nothing.
	 */
	@Autowired(required = false)
	private IWxUserService userService;
	
	/**
	 * Optional: when set, every call goes through its proxy with a 15000 ms timeout argument.
	 */
	@Autowired(required = false)
	private IProxyHttpUtils httpUtils;
	
	@Autowired
	private AbsModelRepository dao;
	
	@Autowired
	private TokenServiceImpl tokenSrv;
	
	/**
	 * If user registration or login fails, that message is returned as is and the WeChat data
	 * gathered so far is dropped.
	 */
	@Override
	public  ReturnMsg getOpenId(String code,String appId,RequestMap param,HttpServletRequest request) {

		Return msg = new Return();
		
		if(StrUtils.isNull(code)){
			msg.setFailMsg("登录凭证不能为空");
		}
		
		if(!msg.isSuccessflag()){
			return msg.msg();
		}
		
		Map<String, Object> wxJson = this.callWxjsCode2Session(code, appId , msg);
		
		if(!msg.isSuccessflag()){
			return msg.msg();
		}
		
		// session_key is removed so the caller receives openid and unionid but not the session
		// key.
		msg.getDataTable().putAll(wxJson);
		msg.getDataTable().remove("session_key");
		
		if(this.userService == null) return msg.msg();
		
		String openId = StrUtils.trimStr(wxJson.get("openid"));
		String unionId = StrUtils.trimStr(wxJson.get("unionid"));
		
		// Stores the openid on the current thread's context user before any lookup or
		// registration.
		ThreadLocalContext.get().getUser().setOpenId(openId);
		
		User wxUser = this.userService.queryWxUser(openId);

		// A user with an empty primary key counts as not registered. After registering, the user
		// is queried again so the stored record, not the bare input object, goes into the
		// response.
		if(wxUser == null || StrUtils.isNull(wxUser.getPkUuid())) {
			
			User user = new User();
			
			user.setOpenId(openId);
			user.setUnionId(unionId);
			// Organ name is copied only when organ_id is present.
			if(!StrUtils.isNull(param.get("organ_id"))) {
				user.setOrganId(param.get("organ_id"));
				user.setOrganName(param.get("organ_name"));
				
			}

			ReturnMsg signUpMsg = this.userService.registerWxUser(user);
			if(!signUpMsg.isSuccessflag()) {
				return signUpMsg;
			}
			
			wxUser = this.userService.queryWxUser(openId);
			
		}
		
		msg.getDataTable().put("user", wxUser);

		ReturnMsg signMsg =userService.login4OpenId(openId, request);
		
		if(!signMsg.isSuccessflag()) return signMsg;

		return msg.msg();
	}
	
	/**
	 * 调用接口获取微信用户code2session数据
	 */
	public Map<String, Object> callWxjsCode2Session(String code,String appId, Return msg) {
		
		WxApp app = config.getApp(appId);
		
		String errorCode = "";
		String url = config.getApi()+"sns/jscode2session?appid="+app.getAppid()+"&secret="+app.getSecret()+"&js_code="+code+"&grant_type=authorization_code";

		String json = "";
		if(this.httpUtils == null) {
			json = HttpUtils.get(url, new HashMap<>(0));
		} else {
			
			json = this.httpUtils.proxy().getRequest(url, new HashMap<>(0), 15000);
			
		}
		
		Map<String, Object> wxJson = JsonUtils.json2Map(json);
		
		errorCode = StrUtils.trimStr(wxJson.get("errcode"));
		if(!StrUtils.isNull(errorCode)){
			//api返回错误数据
			switch(errorCode){
			case "0" : break;
			case "40029" : msg.setFailMsg("调用微信接口：登录凭证code无效"); break;
			case "45011" : msg.setFailMsg("调用微信接口：频率限制，每个用户每分钟100次"); break;
			case "-1" : msg.setFailMsg("调用微信接口：系统繁忙，此时请开发者稍候再试"); break;
			default :  msg.setFailMsg("调用微信接口失败，错误码："+errorCode+"，错误提示："+wxJson.get("errmsg"));  
			}
		}
		
		return wxJson;
	}
	
	/**
	 * Posts {"code": code} with a token from the token service. The phone number is returned under
	 * phone_number and, when a user service exists, is passed to updateWxUser on a User carrying
	 * only that number.
	 */
	@Override
	public ReturnMsg getPhoneNumber(String code,String appId) {

		Return msg = new Return();
		
		if(StrUtils.isNull(code)) {
			msg.setFailMsg("code不能为空");
			return msg.msg();
		}
		
		ReturnMsg msgToken = this.tokenSrv.getToken(appId);
		
		if(!msgToken.isSuccessflag()) {
			return msgToken;
		}

		String accessToken = msgToken.getDataTable("access_token", String.class);
		
		String url = config.getApi() + "wxa/business/getuserphonenumber?access_token="+accessToken;
		Map<String,String> param = new HashMap<String,String>();
		param.put("code", code);
	
		
		String json = "";
		
		if(this.httpUtils  == null) {
			json=HttpUtils.jsonPost(url, JsonUtils.toJson(param));
		} else {
			json =  this.httpUtils.proxy().jsonPost(url, JsonUtils.toJson(param), new HashMap<>(0), 15000, "UTF-8");
		}
		
		Map<String,Object> wxReturn = JsonUtils.json2Map(json);
		
		// A missing errcode and an errcode of "0" are both treated as success.
		if(!StrUtils.isNull(wxReturn.get("errcode"))) {
			if(!"0".equals(StrUtils.trimStr(wxReturn.get("errcode")))) {
				msg.setFailMsg(StrUtils.trimStr(wxReturn.get("errmsg")));
				return msg.msg();
			}
		}
		
		// Assumes phone_info parses into a map; a missing phone_info or one without phoneNumber
		// becomes a failure.
		Map<String,Object> phoneInfo = (Map<String, Object>)wxReturn.get("phone_info");
		if(phoneInfo == null || !phoneInfo.containsKey("phoneNumber")){
			msg.setFailMsg("未返回手机号");
			return msg.msg();
		}
		
		
		User user = new User();
		
		user.setPhoneNumber(StrUtils.trimStr(phoneInfo.get("phoneNumber")));

		if(this.userService != null) userService.updateWxUser(user);
		
		msg.getDataTable().put("phone_number", user.getPhoneNumber());
		
		return msg.msg();
	}
	
	
	/**
	 * The image bytes are put into the same message returned by the token service, so a token
	 * failure is passed straight back.
	 */
	@Override
	public ReturnMsg getUnlimited(String appId,WxUnlimited agentUnlimited) {

		ReturnMsg msg = this.tokenSrv.getToken(appId);
		if(!msg.isSuccessflag()){
			return msg;
		}
		
		String accessToken = msg.getDataTable("access_token", String.class);
		
		String url = config.getApi()+"wxa/getwxacodeunlimit?access_token="+accessToken;
		
		Map<String,String> param = new HashMap<String,String>();
		
		// scene is always sent; page is added only when non-empty.
		param.put("scene", agentUnlimited.getScene());
		
		if(!StrUtils.isNull(agentUnlimited.getPages())) {
			param.put("page", agentUnlimited.getPages());
		}
		byte[] imageByte = new byte[0];
		try {
			if(this.httpUtils  == null) {
				imageByte = HttpUtils.binaryPost(url, JsonUtils.toJson(param));
			} else {
				imageByte =   this.httpUtils.proxy().binary4Post(url, JsonUtils.toJson(param), new HashMap<>(0), 15000, "UTF-8");
			}
		} catch (HttpUtilsException e) {
			Return ret = new Return();
			ret.setFailMsg("调用微信生成小程序码失败，失败原因"+e.getMessage());
			return ret.msg();
		}
		
		/**
		 * 向二维码增加机构名称和代理人姓名
		 */
		
		String organName = agentUnlimited.getOrganName();
		String agentName = agentUnlimited.getAgentName();
		
		// The second caption is drawn on the output of the first. Its rescale shrinks the first
		// caption upward, leaving the organ line above the agent line at the bottom.
		byte[] stringMark = this.createStringMark(imageByte, organName + "专属参保申请");
		
		imageByte = this.createStringMark(stringMark, agentName + "分享的小程序");
		
		msg.getDataTable().put("image", imageByte);
		
		return msg;
	}
	
	/**
	 * Checks fields in order and returns the first failure: agent name, organ id, then underscores
	 * in organ id and agent code. A fully valid input gives a successful message.
	 */
	private ReturnMsg validate(WxUnlimited agentUnlimited) {
		Return msg = new Return();
		String agentName = agentUnlimited.getAgentName();
		
		String organId = agentUnlimited.getOrganId();
		String agentCode = agentUnlimited.getAgentCode();
		
		/**
		 * 参数验证
		 */
		if(StrUtils.isNull(agentName)) {
			msg.setFailMsg("代理人姓名不能为空");
			return msg.msg();
		}
		
		if(StrUtils.isNull(organId)) {
			msg.setFailMsg("机构编码不能为空");
			return msg.msg();
		}
		
		/**
		 * 参数中不能带有_
		 */
		if(organId.contains("_")){
			msg.setFailMsg("机构编码不能带有_");
			return msg.msg();
		}
		
		if(agentCode.contains("_")){
			msg.setFailMsg("代理人编码不能带有_");
			return msg.msg();
		}
		
		return msg.msg();
	}
	
	/**
	 * Redraws the image on a white canvas at its original size, scaled into the top-left
	 * (width-25)x(height-25) area. That leaves a 25 px margin on the right and bottom, and the
	 * text is centred in bold 25-point type with its bounds ending at the bottom edge. An image
	 * whose size can't be read gives a 200x200 canvas.
	 */
	public byte[] createStringMark(byte[] data, String markContent) {
        ImageIcon image = new ImageIcon(data);
        Image theImg = image.getImage();
        int width = theImg.getWidth(null) == -1 ? 200 : theImg.getWidth(null);
        int height = theImg.getHeight(null) == -1 ? 200 : theImg.getHeight(null);
        // An RGB type without alpha, which JPEG encoding needs; transparent areas end up white
        // from clearRect.
        BufferedImage bi = new BufferedImage(width, height,BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = bi.createGraphics();
        
        g2.setBackground(Color.WHITE);
        
        //强制设置成白色背景
        g2.clearRect(0, 0, width, height);
        
        g2.drawImage(theImg, 0, 0, width - 25, height - 25, null);
        
        Font font = new Font("黑体", Font.BOLD, 25);
        g2.setFont(font);
        g2.setPaint(Color.BLACK);
        FontRenderContext context = g2.getFontRenderContext();  
        Rectangle2D bounds = font.getStringBounds(markContent, context);  
        // Example: width 430 and text 250 wide gives x = 90. With bounds height 30, y = 400 is the
        // top of the text box, and adding the ascent turns it into the baseline that drawString
        // needs.
        double x = (width - bounds.getWidth()) / 2;  
        double y = (height - bounds.getHeight());  
        double ascent = -bounds.getY();  
        double baseY = y + ascent;  
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.drawString(markContent, (int) x, (int) baseY);
        
        g2.dispose();
        return this.imageToBytes(bi, "jpg");
    }
 
    
    /**
     * Returns null if writing throws an IOException. If ImageIO has no writer for the format,
     * write returns false and the result is an empty array.
     */
    public  byte[] imageToBytes(BufferedImage bImage, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] result = null;
        try {
            ImageIO.write(bImage, format, out);
            result = out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Builds length characters drawn from 36 lowercase letters and digits. A zero or negative
     * length returns an empty string.
     */
    public String getRandomNum(int length) {
    	String base = "abcdefghijklmnopqrstuvwxyz0123456789";
    	Random random = new Random();
    	StringBuffer sb = new StringBuffer();
    	for(int i=0;i<length;i++) {
    		int number = random.nextInt(base.length());
    		sb.append(base.charAt(number));
    	}
    	return sb.toString();
    }
}
