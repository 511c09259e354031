<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>camera2image</title></head>
<body><h1>camera2image</h1></body>
</html>
