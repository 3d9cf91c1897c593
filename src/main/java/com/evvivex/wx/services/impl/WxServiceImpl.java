/*
 * Calls the WeChat HTTP API, building each URL from the configured base address, app id and
 * secret, and reports results through Return and ReturnMsg objects that carry a success flag and a
 * data table. getToken caches the access token in CacheManager under a class-specific key.
 * getPhoneNumber and getUnlimited get their token through getToken, and removeToken drops it.
 * getOpenId exchanges a login code for the openid and, when an IWxUserService is present,
 * registers and logs in that user. getUnlimited fetches a code image and draws two captions onto
 * it, one after the other.
 */
package com.evvivex.wx.services.impl;

import com.evvivex.cache.CacheManager;
import com.evvivex.context.ThreadLocalContext;
import com.evvivex.context.pojo.User;
import com.evvivex.logger.Ulog;
import com.evvivex.msg.Return;
import com.evvivex.msg.ReturnMsg;
import com.evvivex.repository.core.AbsModelRepository;
import com.evvivex.utils.HttpUtils;
import com.evvivex.utils.HttpUtilsException;
import com.evvivex.utils.JsonUtils;
import com.evvivex.utils.StrUtils;
import com.evvivex.wx.pojo.WxUnlimited;
import com.evvivex.wx.services.IWxService;
import com.evvivex.wx.user.IWxUserService;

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
import java.util.Set;

import javax.imageio.ImageIO;
import jakarta.servlet.http.HttpServletRequest;
import javax.swing.ImageIcon;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 调用微信相关的逻辑
 */
@Service()
public class WxServiceImpl implements IWxService {
	@Value("${evvivex.wx.appSecret:}")
	private String appSecret;
	@Value("${evvivex.wx.appId:}")
	private String appId;
	/**
	 * Base address that every relative API path is appended to, so it needs its trailing slash.
	 */
	@Value("${evvivex.wx.api:}")
	private String wxApi;
	
	/**
	 * Optional: without it, getOpenId returns right after the code exchange and getPhoneNumber
	 * skips storing the number.
	 */
	@Autowired(required=false)
	private IWxUserService userService;

	@Autowired
	private AbsModelRepository dao;
	

	@Override
	public ReturnMsg getOpenId(String code, HttpServletRequest request) {
		Return msg = new Return();
		if (StrUtils.isNull(code))
			msg.setFailMsg("登录凭证不能为空");
		if (!msg.isSuccessflag())
			return msg.msg();
		
		Map<String, Object> wxJson = this.callWxjsCode2Session(code, msg);
		if (!msg.isSuccessflag()) return msg.msg();
		
		msg.getDataTable().putAll(wxJson);
		// The session key from the exchange is removed so it never reaches the caller.
		msg.getDataTable().remove("session_key");
		if(userService==null) return msg.msg();
		
//		微信的用户信息
		String openId = StrUtils.trimStr(wxJson.get("openid"));
		String unionId = StrUtils.trimStr(wxJson.get("unionid"));
		// The openid is set on the user held in ThreadLocalContext before the lookup and login
		// that follow.
		ThreadLocalContext.get().getUser().setOpenId(openId);
		
//		根据openid查询微信用户信息
        User wxUser = userService.queryWxUser(openId);
        // A missing record or one with an empty key counts as a new user; after registering, the
        // record is queried again so "user" holds the stored row.
        if (wxUser == null || StrUtils.isNull(wxUser.getPkUuid())) {
            //说明微信用户信息表中还没有这条数据，执行微信用户的注册
            User user = new User();
            user.setOpenId(openId);
            user.setUnionId(unionId);
            ReturnMsg signUpMsg=userService.registerWxUser(user);
            if(!signUpMsg.isSuccessflag()) {
            	return signUpMsg;
    		}
            msg.getDataTable().putAll(signUpMsg.getDataTable());
            wxUser = userService.queryWxUser(openId);
        }
        msg.getDataTable().put("user", wxUser);
        // A failed login returns the login message itself, so the data gathered so far is dropped.
        ReturnMsg signMsg=userService.login4OpenId(openId,request);
        if(!signMsg.isSuccessflag()) {
        	return signMsg;
		}
		return msg.msg();
	}
	
	@Override
	public ReturnMsg getPhoneNumber(String code) {
		Return msg = new Return();
		if(StrUtils.isNull(code)) {
			msg.setFailMsg("code不能为空");
			return msg.msg();
		}
		ReturnMsg msgToken=getToken();
		if(!msgToken.isSuccessflag()) {
			return msgToken;
		}
		String accessToken=msgToken.getDataTable("access_token",String.class);
		String url = wxApi + "wxa/business/getuserphonenumber?access_token="+accessToken;
		Map<String,String> param = new HashMap<String,String>();
		param.put("code", code);
		String json=HttpUtils.jsonPost(url, JsonUtils.toJson(param));
		Map<String, Object> wxReturn=JsonUtils.json2Map(json);
		// An absent errcode or "0" counts as success; any other code fails with WeChat's errmsg.
		if(!StrUtils.isNull(wxReturn.get("errcode")) && !"0".equals(StrUtils.trimStr(wxReturn.get("errcode")))) {
			msg.setFailMsg(StrUtils.trimStr(wxReturn.get("errmsg")));
			return msg.msg();
		}
		Map<String, Object> phoneInfo = (Map<String, Object>) wxReturn.get("phone_info");
		if(phoneInfo!=null && phoneInfo.containsKey("phoneNumber")) {
			// The User passed to updateWxUser carries only the phone number.
			User user=new User();
			user.setPhoneNumber(StrUtils.trimStr(phoneInfo.get("phoneNumber")));
			if(userService!=null) userService.updateWxUser(user);
			msg.getDataTable().put("phone_number", user.getPhoneNumber());
			return msg.msg();
		}
		msg.setFailMsg("未返回手机号");
		return msg.msg();
	}
	
	@Override
	public ReturnMsg getUnlimited(WxUnlimited agentUnlimited) {
		// The token message is reused as the result, so on success its data table holds both
		// access_token and image.
		ReturnMsg msg=getToken();
		if(!msg.isSuccessflag()) {
			return msg;
		}
		String accessToken=msg.getDataTable("access_token",String.class);
		String url = wxApi + "wxa/getwxacodeunlimit?access_token="+accessToken;
		Map<String,String> param = new HashMap<String,String>();
		param.put("scene", agentUnlimited.getScene());
		if(!StrUtils.isNull(agentUnlimited.getPages())) param.put("page", agentUnlimited.getPages());
		
		byte[] imageByte=new byte[0];
		try {
			imageByte=HttpUtils.binaryPost(url, JsonUtils.toJson(param));
		}catch(HttpUtilsException e) {
			Return ret=new Return();
			ret.setFailMsg("调用微信生成小程序码失败，失败原因"+e.getMessage());
			return ret.msg();
		}
		String organName=agentUnlimited.getOrganName();
		String agentName=agentUnlimited.getAgentName();
		// The second call redraws the already captioned image, scaled down again, and writes its
		// own caption along the new bottom edge.
		byte[] stringMark=createStringMark(imageByte, organName+"专属参保申请");
		imageByte=createStringMark(stringMark,agentName+"分享的小程序");
		msg.getDataTable().put("image",imageByte);
		return msg;
	}
	
	/**
	 * Requires the agent name and organ id, and rejects underscores in the organ and agent codes,
	 * which the controller's default scene joins with underscores.
	 */
	private ReturnMsg validate(WxUnlimited agentUnlimited) {
		Return msg = new Return();
		String agentName=agentUnlimited.getAgentName();
		String organId=agentUnlimited.getOrganId();
		String agentCode=agentUnlimited.getAgentCode();
		if(StrUtils.isNull(agentName)) {
			msg.setFailMsg("代理人姓名不能为空");
			return msg.msg();
		}
		if(StrUtils.isNull(organId)) {
			msg.setFailMsg("机构编码不能为空");
			return msg.msg();
		}
		if(organId.contains("_")) {
			msg.setFailMsg("机构编码不能带有_");
			return msg.msg();
		}
		if(agentCode.contains("_")) {
			msg.setFailMsg("代理人编码不能带有_");
			return msg.msg();
		}
		return msg.msg();
	}
	/**
	 * Cache key made from the class name, so it is shared by every instance in the process.
	 */
	private static final String ACCESS_TOKEN = WxServiceImpl.class.getName() + "_getToken";
	@Override
	public ReturnMsg getToken() {
		Return msg = new Return();
		String token=StrUtils.trimStr(CacheManager.get(ACCESS_TOKEN));
		if(!StrUtils.isNull(token)) {
			msg.getDataTable().put("access_token", token);
			return msg.msg();
		}
		String url = wxApi + "cgi-bin/token?grant_type=client_credential&appid=" + appId  + "&secret=" + appSecret;
		String json=HttpUtils.get(url, new HashMap<>(0));
		Map<String, Object> wxJson=JsonUtils.json2Map(json);
		String errorCode=StrUtils.trimStr(wxJson.get("errcode"));
		if(!StrUtils.isNull(errorCode)) {
			msg.setFailMsg("调用微信接口失败，错误码："+errorCode+"，错误提示："+wxJson.get("errmsg"));
			return msg.msg();
		}
		msg.getDataTable().putAll(wxJson);
		// The cache entry lives 60 less than WeChat's expires_in, for example 7200 gives 7140;
		// 7140 is also the value used when expires_in is missing.
		int timeOut = 7140;
		if(!StrUtils.isNull(wxJson.get("expires_in"))) {
			timeOut=Integer.parseInt(StrUtils.trimStr(wxJson.get("expires_in")))-60;
		}
		CacheManager.put(ACCESS_TOKEN, wxJson.get("access_token"), timeOut);
		return msg.msg();
	}
	@Override
	public void removeToken() {
		CacheManager.remove(ACCESS_TOKEN);
		// Keys matching a fixed prefix pattern are also cleared, and each one is logged.
		Set<String> keys = CacheManager.keys("com.newtouch*");
		for(String key:keys) {
			Ulog.info("==="+"移除key="+key);
			CacheManager.remove(key);
		}
    }
	
	/**
	 * Returns the parsed reply whatever the outcome; failure is reported only by setting a fail
	 * message on msg, which callers must check. Codes -1, 40029 and 45011 get their own messages,
	 * and "0" or a missing errcode leaves msg untouched.
	 */
	public Map<String, Object> callWxjsCode2Session(String code, Return msg) {
		String url = wxApi + "sns/jscode2session?appid=" + appId  + "&secret=" +
		        appSecret + "&js_code=" + code + "&grant_type=authorization_code";
		
		String json=HttpUtils.get(url, new HashMap<>(0));
		Map<String, Object> wxJson=JsonUtils.json2Map(json);
		String errorCode=StrUtils.trimStr(wxJson.get("errcode"));
		if(!StrUtils.isNull(errorCode)) {
			switch (errorCode) {
				case "0":
	//				请求成功
	                break;
	            case "-1": {
	                msg.setFailMsg("调用微信接口：系统繁忙，此时请开发者稍候再试");
	            }
	            break;
	            case "40029": {
	                msg.setFailMsg("调用微信接口：登录凭证无效");
	            }
	            break;
	            case "45011": {
	                msg.setFailMsg("调用微信接口：频率限制，每个用户每分钟100次");
	            }
	            break;
	            default:
	                msg.setFailMsg("调用微信接口失败，错误码："+errorCode+"，错误提示："+wxJson.get("errmsg"));
			}
		}
        return wxJson;
    }
	
	
	/**
	 * 添加字符水印
	 *
	 * @param data 源图片
	 * @param markContent 水印内容
	 */
	public byte[] createStringMark(byte[] data, String markContent) {
		ImageIcon image = new ImageIcon(data);
		Image theImg = image.getImage();
		// ImageIcon reports -1 for a size it could not read, so a 200 by 200 canvas is used then.
		int width = theImg.getWidth(null) == -1 ? 200 : theImg.getWidth(null);
		int height = theImg.getHeight(null) == -1 ? 200 : theImg.getHeight(null);
		// TYPE_INT_RGB has no alpha, hence the white clear before drawing.
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = bi.createGraphics();
		// 画背景图
		g2.setBackground(Color.WHITE);
		g2.clearRect(0, 0, width, height);
		g2.drawImage(theImg, 0, 0, width - 25, height - 25, null);   // 原图缩小25像素绘制，给底部文字留出空间
		
		Font font = new Font("黑体", Font.BOLD, 25);   // 水印字体
		g2.setFont(font);
		g2.setPaint(Color.BLACK);
		// 获取显示水印文字的起始的x、y坐标
		
		FontRenderContext context = g2.getFontRenderContext();
		Rectangle2D bounds = font.getStringBounds(markContent, context);
		// Centres the text: with a 430 wide image and text 250 wide, x is 90.
		double x = (width - (bounds.getWidth())) / 2;
		double y = height - bounds.getHeight();
		double ascent = -bounds.getY();
		// getY is negative, the distance from baseline to top, so adding the ascent puts the
		// text's bottom on the image's bottom edge; for example, height 430, text height 33 and y
		// -26 give a baseline of 423.
		double baseY = y + ascent;
		
		// 写入水印文字
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);    // 抗锯齿
		g2.drawString(markContent, (int) x, (int) baseY);
		
		g2.dispose();
		return imageToBytes(bi, "jpg");
	}
	
	/**
	 * Returns null after an IOException; if ImageIO has no writer for the format, nothing is
	 * written and an empty array is returned.
	 */
	public byte[] imageToBytes(BufferedImage bImage, String format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] result=null;
		try {
			ImageIO.write(bImage, format, out);
			result= out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				if(out!=null) out.close();
			}catch(IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	/**
	 * Builds a string of the given length from lowercase letters and digits; a length of 0 gives
	 * "".
	 */
	public String getRandomNum(final int length){
		String base="abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		return sb.toString();
	}

}
