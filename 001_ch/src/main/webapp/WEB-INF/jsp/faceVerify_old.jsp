<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>faceVerify_old</title></head>
<body><h1>faceVerify_old</h1></body>
</html>
