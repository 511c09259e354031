/*
 * Serves images stored under /WEB-INF/images as Base64 text inside JSON. Each endpoint resolves
 * that folder's disk path from the servlet context and reads map.png, weichat.jpg or both through
 * Base64Utility.GetImageStr. It then concatenates the result into a JSON object keyed map, weichat
 * or both.
 */
package com.calvaza.ch.sm.controller;

import com.calvaza.ch.sm.utilities.Base64Utility;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ImageController {

	@RequestMapping("/getSchoolMap")
	@ResponseBody
	public String getSchoolMap(HttpSession session, HttpServletRequest request) {
		// 当前项目在磁盘上的绝对路径
		String path = session.getServletContext().getRealPath("/WEB-INF/images");
		
		String base64Map = Base64Utility.GetImageStr(path + "/map.png");
		
		String jsonString = "{\"map\":\"" + base64Map + "\"}";
		return jsonString;
	}
	
	@RequestMapping("/getWeichat")
	@ResponseBody
	public String getWeichat(HttpSession session, HttpServletRequest request) {
		// 当前项目在磁盘上的绝对路径
		String path = session.getServletContext().getRealPath("/WEB-INF/images");
		
		String base64Weichat = Base64Utility.GetImageStr(path + "/weichat.jpg");
		
		String jsonString = "{\"weichat\":\"" + base64Weichat + "\"}";
		return jsonString;
	}
	
	/**
	 * Reads both files on every call, with no caching. The result is {"map": ..., "weichat": ...},
	 * the union of the two single-image replies.
	 */
	@RequestMapping("/getSchoolMapAndWeichat")
	@ResponseBody
	public String getSchoolMapAndWeichat(HttpSession session, HttpServletRequest request) {
		// 当前项目在磁盘上的绝对路径
		String path = session.getServletContext().getRealPath("/WEB-INF/images");
		
		String base64Map = Base64Utility.GetImageStr(path + "/map.png");
		String base64Weichat = Base64Utility.GetImageStr(path + "/weichat.jpg");
		
		String jsonString = "{\"map\":\"" + base64Map + "\",\"weichat\":\"" + base64Weichat + "\"}";
		return jsonString;
	}
}
