<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="q" uri="http://quanoza.cn/tags/base" %>
<!DOCTYPE html>
<html>
<head>
<title>quanoza-base example</title>
<link rel="stylesheet" href="<q:asset path="/css/site.css"/>">
<script src="<q:asset path="/js/site.js"/>"></script>
</head>
<body>
<form action="<q:asset path="/upload"/>" method="post" enctype="multipart/form-data" target="result">
<input type="hidden" name="callBack" value="uploaded"><input type="hidden" name="mediaName" value="photo">
Images: <input type="file" name="files" multiple> <button>Upload</button></form>
<form action="<q:asset path="/private"/>" method="post" enctype="multipart/form-data" target="result">
Private file: <input type="file" name="files"> <button>Upload</button></form>
<form action="<q:asset path="/delete"/>" method="post" target="result">
URL or key: <input name="urls" size="80"> <button>Delete</button></form>
<pre id="log"></pre>
<iframe name="result"></iframe>
</body>
</html>
