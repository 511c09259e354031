/*
 * Maps page URLs to view names returned as plain strings, which Spring's view resolver turns into
 * pages; no model data is added.
 */
package com.calvaza.ch.sm.controller;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class RouteController {

	@RequestMapping("/idReaderCamera")
	public String idReaderCamera(HttpServletRequest request) {
		return "idReaderCamera";
	}
	
	@RequestMapping("/faceVerify_old")
	public String faceVerify_old(HttpServletRequest request) {
		return "faceVerify_old";
	}
	
	@RequestMapping("/camera2image")
	public String camera2image(HttpServletRequest request) {
		return "camera2image";
	}
	
	/**
	 * The view name here ("getImage") differs from the path, as it does for
	 * /uploadImageWithCardNumber, which renders "verifyImageWithCardNumber".
	 */
	@RequestMapping("/getImages")
	public String getImages(HttpServletRequest request) {
		return "getImage";
	}
	
	@RequestMapping("/verifyImageWithIDNumber")
	public String verifyImageWithIDNumber(HttpServletRequest request) {
		return "verifyImageWithIDNumber";
	}
	
	@RequestMapping("/uploadImageWithCardNumber")
	public String uploadImageWithCardNumber(HttpServletRequest request) {
		return "verifyImageWithCardNumber";
	}

}
