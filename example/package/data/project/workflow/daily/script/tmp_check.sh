echo "check"
