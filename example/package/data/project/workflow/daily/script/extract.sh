echo "extract ${bizdate}"
