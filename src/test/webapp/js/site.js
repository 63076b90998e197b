function uploaded_photo(results) {
	document.getElementById("log").textContent = JSON.stringify(results, null, 2);
}
