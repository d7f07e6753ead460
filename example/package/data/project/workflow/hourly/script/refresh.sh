echo "refresh"
