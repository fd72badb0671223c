<html><body><p>Hello ${NAME},</p><p>Confirm your email address: <a href="${LINK}">${LINK}</a></p></body></html>
