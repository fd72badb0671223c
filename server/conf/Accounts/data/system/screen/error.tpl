<html><body><h1>Error</h1><p>${ERROR_MESSAGE}</p></body></html>
