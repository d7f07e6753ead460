echo "report"
