/*
 * Returns the Base64 text that Base64Utility produces for the image at a configured path, wrapped
 * in a one-field JSON string.
 */
package com.calvaza.ch.sm.controller;

import com.calvaza.ch.sm.utilities.Base64Utility;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class UtilityController {

    /**
     * Taken from the sm.utility.image-path property when the controller is created.
     */
    @Value("${sm.utility.image-path}")
    private String imagePath;

    /**
     * 测试图片转化为base64数据
     */
    @RequestMapping("/utilityImageTobase64")
    @ResponseBody
    public String utilityImageTobase64(HttpSession session, HttpServletRequest request, String filename) {
        // The conversion reads from the configured imagePath, whatever the request sends.
        String base64 =  Base64Utility.GetImageStr(imagePath);
        System.out.println(base64);

        // The JSON is built by concatenation, so base64 goes into the value without escaping.
        String json = "{\"base64\":\"" + base64 + "\"}";

        return json;
    }
}
